// Stand-in for the host platform: the attachments stored on a bill's attachment panel.
package kd.bos.servicehelper;

import host.Store;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", pk).and("attachkey", "=", panelKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject attachment : Store.find("bd_attachment", new QFilter[]{filter}, null)) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", attachment.get("name"));
            map.put("url", UrlService.getAttachmentFullUrl(attachment.getString("url")));
            map.put("uid", attachment.getString("id"));
            map.put("size", attachment.get("size"));
            attachments.add(map);
        }
        return attachments;
    }
}
