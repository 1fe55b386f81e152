// Stand-in for the host platform: where a form opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /**
     * Style is dropped here; the platform applies it.
     */
    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
