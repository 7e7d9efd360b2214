// Stand-in for the host platform: an operation about to run; its source is the operation.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
