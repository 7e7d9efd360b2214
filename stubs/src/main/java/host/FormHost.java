// Stand-in for the host platform: the runner. It opens a form on a data file and delivers the
// user's actions, one a line, to the listeners the plug-in registered.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormHost {
    private final String formId;
    private final JSONObject meta;
    private final PrintStream out;
    /** What the form printed, in order. */
    public final List<String> lines = new ArrayList<>();
    public FormView view;
    public AbstractFormPlugin plugin;

    public FormHost(String formId, String dataFile, PrintStream out) throws Exception {
        this.formId = formId;
        this.out = out;
        try (InputStream in = FormHost.class.getResourceAsStream("/" + formId + ".json")) {
            if (in == null) {
                throw new IOException("no form metadata " + formId + ".json");
            }
            meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Store.load(Path.of(dataFile));
    }

    /** FormHost FORM_ID DATA_JSON, then actions on standard input. */
    public static void main(String[] args) throws Exception {
        FormHost host = new FormHost(args[0], args[1], System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            host.act(line);
        }
    }

    /** Runs one action; what it can't read or deliver, or what fails, prints a line saying so. */
    public void act(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        say("> " + line.trim());
        try {
            if ("open".equals(words[0])) {
                open(words);
            } else if (view == null) {
                say("the form is not open: " + line);
            } else if (!deliver(words)) {
                say("cannot do: " + line);
            }
        } catch (RuntimeException e) {
            say("error: " + e);
        } catch (ReflectiveOperationException e) {
            say("cannot create the plug-in: " + e);
        }
    }

    private void open(String[] words) throws ReflectiveOperationException {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            parameter.setCustomParam(pair[0], pair.length > 1 ? pair[1] : null);
        }
        view = new FormView(parameter, meta, lines, out);
        plugin = (AbstractFormPlugin) Class.forName(meta.getString("plugin")).getDeclaredConstructor().newInstance();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
    }

    private boolean deliver(String[] words) {
        Control control = words.length > 1 ? view.getControl(words[1]) : null;
        switch (words[0] + " " + words.length) {
            case "click 2":
                return control != null && control.fireClick();
            case "op 2":
                // Unlike the platform, where an operation cancelled in beforeDoOperation does not
                // go on, this host does no operation between the two events and always delivers
                // afterDoOperation, whatever the first listener did with its arguments.
                plugin.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate(words[1])));
                plugin.afterDoOperation(new AfterDoOperationEventArgs(view, words[1]));
                return true;
            case "link 4":
                return control != null && control.fireHyperLink(words[2], Integer.parseInt(words[3]));
            case "cell 4":
                return control != null && control.fireCellClick(words[2], Integer.parseInt(words[3]));
            case "row 3":
                ((FormModel) view.getModel()).setEntryCurrentRowIndex(words[1], Integer.parseInt(words[2]));
                return true;
            case "show 2":
                view.describe("show", words[1]);
                return true;
            default:
                return false;
        }
    }

    private void say(String line) {
        lines.add(line);
        if (out != null) {
            out.println(line);
        }
    }
}
