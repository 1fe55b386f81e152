// Stand-in for the host platform: the currency part of a user's display format.
package kd.bos.entity.format;

public class CurrencyFormat {
    private String currencySymbols = "";
    private int minimumFractionDigits;

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols == null ? "" : currencySymbols;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }
}
