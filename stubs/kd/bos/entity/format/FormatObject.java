// Stand-in for the host platform: a user's display format.
package kd.bos.entity.format;

public class FormatObject {
    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}
