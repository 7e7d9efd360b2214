package kd.pmgt.pmba.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener , CellClickListener {

	private static final Log logger  = LogFactory.getLog(ProjectKanBanUI.class);
	
	/**
	 * Rebuilds the five attachment grids and the task list of the kanban from the declaration bill
	 * proApp. proApp must carry a non-null kind and pro. Each grid is emptied first, so calling
	 * this again replaces rows instead of appending to them.
	 */
	private void initProFileData(DynamicObject proApp) {
		// 清空需要的实体
		getModel().deleteEntryData("approdataentry");
		getModel().deleteEntryData("processfileentry");
		getModel().deleteEntryData("approvalfileentry");
		getModel().deleteEntryData("auditfileentry");
		getModel().deleteEntryData("proauditfileentry");
		//申报阶段信息
		DynamicObject kind = proApp.getDynamicObject("kind");
		DynamicObject project = proApp.getDynamicObject("pro");
		//获取项目分类配置数据
		QFilter kindFilter = new QFilter("projectkind", QCP.equals,kind.getPkValue());
		// A control setting must exist for the declaration's project kind. A null result fails
		// when its entries are read below.
		DynamicObject kindSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting","attachtype,necessary,filetype,mustrecord",new QFilter[]{kindFilter});
			
		//文件名称->是否必填
		DynamicObjectCollection attachTypeSettingEntry = kindSetting.getDynamicObjectCollection("attachtypeentry");
		// Keyed by attachment-type primary key. Entries without a type are skipped. If a type
		// repeats, the later entry's necessary flag overwrites the earlier one.
		Map<Object,Integer> attachTypeToMustInputMap = new HashMap<>();
		if(attachTypeSettingEntry != null && attachTypeSettingEntry.size()>0) {
			for(DynamicObject attachTypeEntryObj : attachTypeSettingEntry) {
				if(attachTypeEntryObj != null && attachTypeEntryObj.getDynamicObject("attachtype") != null) {
					attachTypeToMustInputMap.put(attachTypeEntryObj.getDynamicObject("attachtype").getPkValue(), attachTypeEntryObj.getInt("necessary"));
				}
			}
		}
		//过程文件->是否必填
		
		DynamicObjectCollection fileTypeEntry = kindSetting.getDynamicObjectCollection("filetypeentry");
		// Same shape as the map above, but keyed by process file type and filled from mustrecord.
		Map<Object,Integer> fileTypeToMustInputMap = new HashMap<>();
		if(fileTypeEntry != null && fileTypeEntry.size()>0) {
			for(DynamicObject fileTypeEntryObj : fileTypeEntry) {
				if(fileTypeEntryObj != null && fileTypeEntryObj.getDynamicObject("filetype") != null) {
					fileTypeToMustInputMap.put(fileTypeEntryObj.getDynamicObject("filetype").getPkValue(), fileTypeEntryObj.getInt("mustrecord"));
				}	
			}
		}

		//申报信息 基本信息tab
		DynamicObjectCollection attachTypeEntry = proApp.getDynamicObjectCollection("attachtypeentry");			
		DynamicObjectCollection appDataEntryEntity = getModel().getEntryEntity("approdataentry");
		DynamicObjectType appDataDt = appDataEntryEntity.getDynamicObjectType();
		DynamicObject appDataObj;
		
		// One grid row per attachment-type entry of the declaration. The row id reuses the source
		// entry's primary key, so a row can be traced back to its entry.
		for(DynamicObject attachTypeEntryObj : attachTypeEntry) {
			appDataObj = new DynamicObject(appDataDt);
			appDataObj.set("id", attachTypeEntryObj.getPkValue());
			
			DynamicObject attachType = attachTypeEntryObj.getDynamicObject("attachtype");
			appDataObj.set("appattachtype", attachType);
			// attachtype must be set on every declaration entry, because its key is read without a
			// check. A type missing from the setting map leaves appnecessary null.
			appDataObj.set("appnecessary", attachTypeToMustInputMap.get(attachType.getPkValue()));
			DynamicObjectCollection upAttchFileCols = attachTypeEntryObj.getDynamicObjectCollection("upfile");
			DynamicObjectCollection appAttachFileCols = appDataObj.getDynamicObjectCollection("appattachfile");
			DynamicObject appAttchFile ;
			DynamicObjectType appAttachFileDt = appAttachFileCols.getDynamicObjectType();
			// Only the file reference fbasedataid is carried over. New sub-rows point at the same
			// attachment records as the declaration.
			for(DynamicObject upAttchObj : upAttchFileCols) {
				appAttchFile = new DynamicObject(appAttachFileDt);
				appAttchFile.set("fbasedataid", upAttchObj.getDynamicObject("fbasedataid"));
				appAttachFileCols.add(appAttchFile);
			}
			appDataObj.set("appattachfile", appAttachFileCols);
			appDataEntryEntity.add(appDataObj);
		}
		//过程文件 归档管理tab
		QFilter projectFilter = new QFilter("project", QCP.equals,project.getPkValue());
		
		QFilter statusFilter = new QFilter("billstatus", QCP.equals,StatusEnum.CHECKED.getValue());
		
		// Only checked process documents of this project are shown, one grid row per document.
		DynamicObject processDocObjs[] = BusinessDataServiceHelper.load("pmfs_projectprocessdoc", "billno, attachtype", new QFilter[]{projectFilter,statusFilter});
		
		ORM orm = ORM.create();
		
		DynamicObjectCollection processFileEntry = getModel().getEntryEntity("processfileentry");
		DynamicObjectType processFileDt = processFileEntry.getDynamicObjectType();
		DynamicObject processFileEntryObj;
		DynamicObject processFileCol;
		for(DynamicObject processDocObj : processDocObjs) {
			//重新获取文件上传路径URL
			List<Map<String,Object>> sourceFileList = AttachmentServiceHelper.getAttachments("pmfs_projectprocessdoc", processDocObj.getPkValue(), "attachmentpanel");		
			// Ids are generated in one batch sized to the attachment list, and idIndex walks them
			// in step. For example, 3 attachments use ids[0], ids[1] and ids[2], and each gets a
			// distinct new uid.
			long[] ids  = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sourceFileList.size());
			int idIndex = 0;
			for(Map<String,Object> attach : sourceFileList) {
				String url = (String) attach.get("url");
				String name = (String) attach.get("name");
				
				// 转存为临时文件
				String tempUrl = saveAsTempFile(url, name);
				
				// saveAttachments receives this same map. It therefore sees the fresh uid and the
				// temp-file url, not the source bill's values.
				attach.put("uid", String.valueOf(ids[idIndex++]));
				attach.put("url",tempUrl);
			}
			processFileEntryObj = new DynamicObject(processFileDt);			
			DynamicObject attachType = processDocObj.getDynamicObject("attachtype");
			processFileEntryObj.set("id", processDocObj.getPkValue());
			processFileEntryObj.set("processbillno", processDocObj.getString("billno"));
			processFileEntryObj.set("processattachtype", attachType);
			// processnecessary stays null when the document has no attachment type or its type is
			// not configured.
			processFileEntryObj.set("processnecessary", attachType != null? fileTypeToMustInputMap.get(attachType.getPkValue()):null);
			
			DynamicObjectCollection attachCols = processFileEntryObj.getDynamicObjectCollection("processattachfile");			
			//上传新文件
			AttachmentEdit attachmentfield = (AttachmentEdit) getView().getControl("processattachfile");
			List<DynamicObject> attachFileObjs;
			// A failed save is logged with its stack trace, and the user gets a tip naming the
			// bill number. Processing goes on with an empty list, so the row is still added with
			// no files and later documents are still handled.
			try {
			    attachFileObjs = attachmentfield.getAttachmentModel().saveAttachments(attachmentfield.getModel(),getView().getPageId(), getModel().getDataEntityType().getName(),sourceFileList);
			} catch (Exception e) {
				StackTraceElement[] stackTraces = e.getStackTrace();
				StringBuilder sb = new StringBuilder();
				for (StackTraceElement stackTrace : stackTraces) {
					sb.append(stackTrace.toString()).append("\r\n");
				}
				logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
				getView().showTipNotification(String.format(ResManager.loadKDString("过程文件“%s”传输错误，请通过关联单据查看此附件。", "ProjectKanBanUI_26", "pmgt-pmba-formplugin"), processDocObj.getString("billno")));
				attachFileObjs = new ArrayList<>();
			}
			
			// The saved attachments are read back from bd_attachment by primary key. The full
			// records are needed to fill fbasedataid.
			Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
			for(DynamicObject attachFileObj : attachFileObjs) {
				attachSet.add(attachFileObj.getPkValue());
			}
			QFilter[] filters = new QFilter[] {new QFilter("id", "in", attachSet)};			
			DynamicObjectCollection attachFileCols = orm.getByFilter("bd_attachment", filters);
			for(DynamicObject attachFileObj : attachFileCols) {
				processFileCol = attachCols.addNew();
				processFileCol.set("fbasedataid", attachFileObj);
			}
			processFileEntryObj.set("processattachfile", attachCols);
			processFileEntry.add(processFileEntryObj);
		}
				
		//获取项目调整审批（即 项目信息调整）			
		DynamicObjectCollection approvalFileEntry = getModel().getEntryEntity("approvalfileentry");
		DynamicObjectType approvalFileDt = approvalFileEntry.getDynamicObjectType();
		DynamicObject approvalFileObject;
		//获取已审核的项目信息调整单，按照审核日期降序排列
		QFilter filter = new QFilter("billstatus", QCP.equals,StatusEnum.CHECKED.getValue());
		filter.and(new QFilter("pro", QCP.equals,project.getPkValue()));		
		// Sorted by audit date descending, so element 0 is the most recently audited adjustment.
		// Only that one is shown.
		DynamicObject approvalAdjusts[] = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id,billno,auditdate", new QFilter[]{filter},"auditdate desc");
		//获取申报单
		DynamicObject proJectApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "billno", new QFilter[]{new QFilter("pro",QCP.equals,project.getPkValue())});
		DynamicObject approvalAdjust;
		List<Map<String,Object>> attachments;
		// When no checked adjustment exists, the declaration's own attachments fill the grid
		// instead. The row id and bill number then come from the declaration.
		if(approvalAdjusts != null && approvalAdjusts.length > 0) {
			approvalAdjust = approvalAdjusts[0];
			attachments = AttachmentServiceHelper.getAttachments("pmas_pro_approvaladjust", approvalAdjust.getPkValue(), "attachmentpanel");
			// A bill with no attachments gets no row at all.
			if(attachments != null && attachments.size()>0) {
				//重新获取文件上传路径URL
				long[] ids  = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
				int idIndex = 0;
				for(Map<String,Object> attach : attachments) {
					String url = (String) attach.get("url");
					String name = (String) attach.get("name");
					// 转存为临时文件
					String tempUrl = saveAsTempFile(url, name);
					attach.put("uid", String.valueOf(ids[idIndex++]));
					attach.put("url",tempUrl);
				}
				
				approvalFileObject = new DynamicObject(approvalFileDt);
				approvalFileObject.set("id", approvalAdjust.getPkValue());
				approvalFileObject.set("approvalbillno", approvalAdjust.getString("billno"));
				
				DynamicObjectCollection attachCols = approvalFileObject.getDynamicObjectCollection("apppattachfile");				
				//上传新文件
				AttachmentEdit attachmentField = (AttachmentEdit) getView().getControl("apppattachfile");
				List<DynamicObject> attachFileObjs;
				try {
				    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(),getView().getPageId(), getModel().getDataEntityType().getName(), attachments);
				} catch (Exception e) {
					StackTraceElement[] stackTraces = e.getStackTrace();
					StringBuilder sb = new StringBuilder();
					for (StackTraceElement stackTrace : stackTraces) {
						sb.append(stackTrace.toString()).append("\r\n");
					}
					logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
					getView().showTipNotification(String.format(ResManager.loadKDString("项目信息调整文件“%s”传输错误。请通过关联单据查看附件。", "ProjectKanBanUI_27", "pmgt-pmba-formplugin"), approvalAdjust.getString("billno")));
					attachFileObjs = new ArrayList<>();
				}
				
				Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
				for(DynamicObject attachFileObj : attachFileObjs) {
					attachSet.add(attachFileObj.getPkValue());
				}
				
				QFilter[] filters = new QFilter[] {new QFilter("id", "in", attachSet)};			
				DynamicObjectCollection attachFileCols = orm.query("bd_attachment",filters);
				for(DynamicObject attachFileObj : attachFileCols) {				
					DynamicObject approvalFileCol = attachCols.addNew();
					approvalFileCol.set("fbasedataid", attachFileObj);
				}
				// The row is added even when nothing was saved; it just keeps an empty file
				// collection.
				if(attachCols.size() > 0) {		
					approvalFileObject.set("apppattachfile", attachCols);	
				}
				approvalFileEntry.add(approvalFileObject);
			}	
		} else {
			//如果不存在项目信息调整单 则查询 项目申报单的 附件
			attachments = AttachmentServiceHelper.getAttachments("pmas_pro_approval", proJectApp.getPkValue(), "attachmentpanel");
			if(attachments != null && attachments.size()>0) {
				//重新获取文件上传路径URL
				long[] ids  = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
				int idIndex = 0;
				for(Map<String,Object> attach : attachments) {
					String url = (String) attach.get("url");
					String name = (String) attach.get("name");
					// 转存为临时文件
					String tempUrl = saveAsTempFile(url, name);
					attach.put("uid", String.valueOf(ids[idIndex++]));
					attach.put("url",tempUrl);
				}
				
				approvalFileObject = new DynamicObject(approvalFileDt);
				approvalFileObject.set("id", proJectApp.getPkValue());
				approvalFileObject.set("approvalbillno", proJectApp.getString("billno"));
				
				DynamicObjectCollection attachCols = approvalFileObject.getDynamicObjectCollection("apppattachfile");				
				//上传新文件
				AttachmentEdit attachmentField = (AttachmentEdit) getView().getControl("apppattachfile");
				List<DynamicObject> attachFileObjs;
				try {
				    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(),getView().getPageId(), getModel().getDataEntityType().getName(), attachments);
				} catch (Exception e) {
					StackTraceElement[] stackTraces = e.getStackTrace();
					StringBuilder sb = new StringBuilder();
					for (StackTraceElement stackTrace : stackTraces) {
						sb.append(stackTrace.toString()).append("\r\n");
					}
					logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
					getView().showTipNotification(String.format(ResManager.loadKDString("项目信息调整文件“%s”传输错误。请通过关联单据查看附件。", "ProjectKanBanUI_27", "pmgt-pmba-formplugin"), proJectApp.getString("billno")));
					attachFileObjs = new ArrayList<>();
				}
				
				Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
				for(DynamicObject attachFileObj : attachFileObjs) {
					attachSet.add(attachFileObj.getPkValue());
				}				
				QFilter[] filters = new QFilter[] {new QFilter("id", "in", attachSet)};			
				DynamicObjectCollection attachFileCols = orm.query("bd_attachment",filters);
				for(DynamicObject attachFileObj : attachFileCols) {				
					DynamicObject approvalFileCol = attachCols.addNew();
					approvalFileCol.set("fbasedataid", attachFileObj);
				}
				approvalFileObject.set("apppattachfile", attachCols);	
				approvalFileEntry.add(approvalFileObject);		
			}
		}
			
		
		//获取已审核的立项审批单
		DynamicObjectCollection auditFileEntry = getModel().getEntryEntity("auditfileentry");
		DynamicObjectType auditFileDt = auditFileEntry.getDynamicObjectType();
		DynamicObject auditFileObject;
		
		// The audit bill's project field is matched against the declaration's primary key, passed
		// as a string.
		projectFilter = new QFilter("project", QCP.equals,String.valueOf(proJectApp.getPkValue()));
		statusFilter = new QFilter("billstatus", QCP.equals,StatusEnum.CHECKED.getValue());
		DynamicObject approvalAudits[] = BusinessDataServiceHelper.load("pmas_proj_audit", "billno", new QFilter[]{projectFilter,statusFilter});
		DynamicObject approvalAudit;
		// Every checked audit bill that has attachments becomes its own row.
		if(approvalAudits != null && approvalAudits.length > 0) {	
			for(int i = 0;i<approvalAudits.length;i++) {
				approvalAudit = approvalAudits[i];
				attachments = AttachmentServiceHelper.getAttachments("pmas_proj_audit", approvalAudit.getPkValue(), "attachmentpanel");
				if(attachments != null && attachments.size()>0) {
					//重新获取文件上传路径URL
					long[] ids  = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
					int idIndex = 0;
					for(Map<String,Object> attach : attachments) {
						String url = (String) attach.get("url");
						String name = (String) attach.get("name");
						// 转存为临时文件
						String tempUrl = saveAsTempFile(url, name);
						attach.put("uid", String.valueOf(ids[idIndex++]));
						attach.put("url",tempUrl);
					}
					
					auditFileObject = new DynamicObject(auditFileDt);
					auditFileObject.set("id", approvalAudit.getPkValue());
					auditFileObject.set("auditbillno", approvalAudit.getString("billno"));
					
					DynamicObjectCollection attachCols = auditFileObject.getDynamicObjectCollection("auditattachfile");				
					//上传新文件
					AttachmentEdit attachmentField = (AttachmentEdit) getView().getControl("auditattachfile");
					List<DynamicObject> attachFileObjs;
					try {
					    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(),getView().getPageId(), getModel().getDataEntityType().getName(), attachments);
					} catch (Exception e) {
						StackTraceElement[] stackTraces = e.getStackTrace();
						StringBuilder sb = new StringBuilder();
						for (StackTraceElement stackTrace : stackTraces) {
							sb.append(stackTrace.toString()).append("\r\n");
						}
						logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
						getView().showTipNotification(String.format(ResManager.loadKDString("立项审批附件“%s”传输错误。请通过关联单据查看附件。", "ProjectKanBanUI_28", "pmgt-pmba-formplugin"), approvalAudit.getString("billno")));
						attachFileObjs = new ArrayList<>();
					}
					
					Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
					for(DynamicObject attachFileObj : attachFileObjs) {
						attachSet.add(attachFileObj.getPkValue());
					}											
					QFilter[] filters = new QFilter[] {new QFilter("id", "in", attachSet)};			
					DynamicObjectCollection attachFileCols = orm.query("bd_attachment",filters);
					for(DynamicObject attachFileObj : attachFileCols) {				
						DynamicObject approvalFileCol = attachCols.addNew();
						approvalFileCol.set("fbasedataid", attachFileObj);
					}
					if(attachCols.size() > 0) {		
						auditFileObject.set("auditattachfile", attachCols);	
					}
					auditFileEntry.add(auditFileObject);						
				}
			}
		}		
		
		//获取已审核的项目申报审批单
		DynamicObjectCollection proAuditFileEntry = getModel().getEntryEntity("proauditfileentry");
		DynamicObjectType proAuditFileDt = proAuditFileEntry.getDynamicObjectType();
		DynamicObject proAuditFileObject;
		
		// Project audit bills are linked through proapp to the declaration, not to the project.
		projectFilter = new QFilter("proapp", QCP.equals,proJectApp.getPkValue());
		statusFilter = new QFilter("billstatus", QCP.equals,StatusEnum.CHECKED.getValue());
		DynamicObject proAudits[] = BusinessDataServiceHelper.load("pmas_pro_app_audit", "billno", new QFilter[]{projectFilter,statusFilter});
		DynamicObject proAudit;
		if(proAudits != null && proAudits.length > 0) {	
			for(int i = 0;i<proAudits.length;i++) {
				proAudit = proAudits[i];
				attachments = AttachmentServiceHelper.getAttachments("pmas_pro_app_audit", proAudit.getPkValue(), "attachmentpanel");
				if(attachments != null && attachments.size()>0) {
					//重新获取文件上传路径URL
					long[] ids  = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
					int idIndex = 0;
					for(Map<String,Object> attach : attachments) {
						String url = (String) attach.get("url");
						String name = (String) attach.get("name");
						// 转存为临时文件
						String tempUrl = saveAsTempFile(url, name);
						attach.put("uid", String.valueOf(ids[idIndex++]));							
						// Unlike the other groups, these attachments are also tagged with the
						// current form's entity id and the primary key of its data entity.
						attach.put("entityNum",this.getView().getEntityId());
						attach.put("billPkId",String.valueOf(this.getModel().getDataEntity().getPkValue()));
						attach.put("url",tempUrl);	
					}
					
					proAuditFileObject = new DynamicObject(proAuditFileDt);
					proAuditFileObject.set("id", proAudit.getPkValue());
					proAuditFileObject.set("proauditbillno", proAudit.getString("billno"));
					
					DynamicObjectCollection attachCols = proAuditFileObject.getDynamicObjectCollection("proauditattachfile");				
					//上传新文件
					AttachmentEdit attachmentField = (AttachmentEdit) getView().getControl("proauditattachfile");
					List<DynamicObject> attachFileObjs;
					try {
					    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(),getView().getPageId(), getModel().getDataEntityType().getName(), attachments);
					} catch (Exception e) {
						StackTraceElement[] stackTraces = e.getStackTrace();
						StringBuilder sb = new StringBuilder();
						for (StackTraceElement stackTrace : stackTraces) {
							sb.append(stackTrace.toString()).append("\r\n");
						}
						logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
						getView().showTipNotification(String.format(ResManager.loadKDString("核准审批附件“%s”传输错误。请通过关联单据查看附件。", "ProjectKanBanUI_29", "pmgt-pmba-formplugin"), proAudit.getString("billno")));
						attachFileObjs = new ArrayList<>();
					}
					
					Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
					for(DynamicObject attachFileObj : attachFileObjs) {
						attachSet.add(attachFileObj.getPkValue());
					}
																			
					QFilter[] filters = new QFilter[] {new QFilter("id", "in", attachSet)};			
					DynamicObjectCollection attachFileCols = orm.query("bd_attachment",filters);
					for(DynamicObject attachFileObj : attachFileCols) {				
						DynamicObject approvalFileCol = attachCols.addNew();
						approvalFileCol.set("fbasedataid", attachFileObj);
					}
					if(attachCols.size() > 0) {		
						proAuditFileObject.set("proauditattachfile", attachCols);	
					}
					proAuditFileEntry.add(proAuditFileObject);						
				}
			}
		}
		
		//获取项目下已审核、最新且成果文档强制的任务
		List<QFilter> qFilters = new ArrayList<>();
		
		// Task list filters, all combined: this project, islatest "1", status checked,
		// relationtask 0, the transaction-type filter, and a forced result document. Rows are
		// ordered by taskseq ascending.
		projectFilter = new QFilter("project.id", QCP.equals,project.getPkValue());
		qFilters.add(projectFilter);
		QFilter latestTaskFilter = new QFilter("islatest",QCP.equals,"1");
		latestTaskFilter.and(new QFilter("status",QCP.equals,StatusEnum.CHECKED.getValue()));
		latestTaskFilter.and(new QFilter("relationtask",QCP.equals,0));
		qFilters.add(latestTaskFilter);
		QFilter txTypeFilter = getTxTypeFilter();
		qFilters.add(txTypeFilter);
		QFilter isForceFilter = new QFilter("taskresultdocentry.force",QCP.equals,DefaultEnum.YES.getValue());
		qFilters.add(isForceFilter);
		
		BillList billList = this.getControl("billlistap");
		billList.getFilterParameter().setQFilters(qFilters);
		billList.getFilterParameter().setOrderBy("taskseq asc");
		billList.refreshData();	
		
		//刷新界面
		getModel().updateEntryCache(appDataEntryEntity);
		getModel().updateEntryCache(processFileEntry);
		getModel().updateEntryCache(approvalFileEntry);
		getModel().updateEntryCache(auditFileEntry);
		getModel().updateEntryCache(proAuditFileEntry);
		
		getView().updateView("approdataentry");
		getView().updateView("processfileentry");
		getView().updateView("approvalfileentry");
		getView().updateView("auditfileentry");
		getView().updateView("proauditfileentry");
		
	}

}
