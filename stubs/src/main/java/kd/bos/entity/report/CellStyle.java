// Stand-in for the host platform: the style of one grid cell.
package kd.bos.entity.report;

public class CellStyle {
    private int row;
    private String fieldKey;
    private String backColor;

    public void setRow(int row) {
        this.row = row;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getBackColor() {
        return backColor;
    }
}
