package kd.pmgt.pmba.formplugin;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;

public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {


    /**
     * 关键节点看板区域按完成状态配置颜色，并更新节点名称及计划完成时间
     * @param taskArr 项目节点对象数组
     */
    protected void updateCruxFlex(DynamicObject[] taskArr) {
        final int maxItem = 10;
        // Hide all ten node slots first, so slots left over from an earlier render stay hidden;
        // with 3 tasks, slots 3 to 9 end up hidden.
        for (int j = 0; j < maxItem; j++) {
            getView().setVisible(Boolean.FALSE, new String[]{"cruxtasknodeap"+j});
        }
        // Only the first ten tasks are shown, in slots 0 to 9. An empty array leaves every slot
        // hidden.
        for (int k = 0; k < taskArr.length && k <= maxItem-1; k++) {
            String completionStatus = taskArr[k].getString("completionstatus");
            // Each completion status gets its own background colour on colorap{k}. A status
            // matching none of these leaves that block's colour as it was.
            if(StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#FF585A");
                getView().updateControlMetadata("colorap"+k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#2DECE9");
                getView().updateControlMetadata("colorap"+k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.PROGRESSING.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#00BBFF");
                getView().updateControlMetadata("colorap"+k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.UNSTART.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#D2DBDE");
                getView().updateControlMetadata("colorap"+k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#83F348");
                getView().updateControlMetadata("colorap"+k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.ESTIMATEDELAY.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#FFC000");
                getView().updateControlMetadata("colorap"+k,propMap);
            }
            Label taskNameLabel = this.getControl("tasknamelabel" + k);
            taskNameLabel.setText(taskArr[k].getString("name"));
            Label planEndTimeLabel = this.getControl("planendtimeap" + k);
            // The plan end time is shown at day precision, with no time part.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String planEndTimeString = dateFormat.format(taskArr[k].getDate("planendtime"));
            planEndTimeLabel.setText(planEndTimeString);
            // The slot becomes visible only after its name and date labels are filled.
            getView().setVisible(Boolean.TRUE, new String[]{"cruxtasknodeap" + k});
        }
    }

    /**
     * 合同超链接打开
     * @param fieldName 超链接所在字段名称
     * @param rowIndex 行索引
     */
    protected void contractHyperLinkClick(String fieldName,int rowIndex) {
        DynamicObject contract = (DynamicObject) this.getModel().getValue(fieldName, rowIndex);
        // No contract in that row means nothing is opened.
        if(null != contract) {
            Map<Object,Object> customMap = new HashMap<>();
            // The contract kanban form receives the contract primary key as a string under
            // "contractId".
            customMap.put("contractId", contract.getPkValue().toString());
            Map<String, Object> map = new HashMap<>();
            map.put("formId", "pmct_contractkanban");
            map.put("customParams", customMap);

            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            // The contract kanban opens in a new main tab.
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }


    /**
     * 主页行单击
     */
    public void cellClick(CellClickEvent cellClickEvent){
        int rowIndex = cellClickEvent.getRow();
        String columnKey = cellClickEvent.getFieldKey();
        Control source = (Control)cellClickEvent.getSource();
        // Clicks are routed first by grid key, then by column key (case-insensitive). Clicks on
        // any other grid or column do nothing.
        if (StringUtils.equals("spventryentity",source.getKey())) {
            if("viewspvbill".equalsIgnoreCase(columnKey)){
                viewSuperVisionHyperLink(rowIndex);
            }
        }else if(StringUtils.equals("outbudgetentry",source.getKey())) {
            if("checkbill".equalsIgnoreCase(columnKey)) {
                checkBill(rowIndex);
            }
        }
    }

    /**
     * Double-clicks do nothing on this form.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
