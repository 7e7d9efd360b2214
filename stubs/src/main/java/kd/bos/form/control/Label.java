// Stand-in for the host platform: a text label.
package kd.bos.form.control;

import host.FormView;

public class Label extends Control {
    public Label(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        view.print("label " + key + " = " + text);
    }
}
