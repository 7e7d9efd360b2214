// Stand-in for the host platform: saves uploaded temp files as attachments (bd_attachment records).
package kd.bos.form.field;

import host.Store;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class AttachmentModel {
    /**
     * Reads each temp file named by its url, stores it in the file service and adds a
     * bd_attachment record with the given uid as id. A temp file that is missing, or whose length
     * is not the given size, fails the save.
     */
    public List<DynamicObject> saveAttachments(IDataModel model, String pageId, String entityName, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            String url = (String) attachment.get("url");
            byte[] content = Store.TEMP_FILES.get(url.substring(url.lastIndexOf("id=") + 3));
            Object size = attachment.get("size");
            if (content == null || size != null && ((Number) size).longValue() != content.length) {
                throw new IllegalStateException("temp file missing or incomplete: " + url);
            }
            String path = "/" + entityName + "/" + attachment.get("uid") + "/" + attachment.get("name");
            Store.FILES.put(path, content);
            DynamicObject record = new DynamicObject(new DynamicObjectType("bd_attachment"));
            record.set("id", Long.parseLong((String) attachment.get("uid")));
            record.set("name", attachment.get("name"));
            record.set("url", path);
            record.set("size", content.length);
            Store.add("bd_attachment", record);
            saved.add(record);
        }
        return saved;
    }
}
