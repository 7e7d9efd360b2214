// Stand-in for the host platform: how a shown form opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    @Override
    public String toString() {
        return showType + (targetKey == null ? "" : " in " + targetKey);
    }
}
