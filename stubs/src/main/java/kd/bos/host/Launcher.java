// Part of the host stand-in: the command-line launcher. It opens a form id (a bill or base-data form as new data
// with a bill show parameter, as on the platform; as list:<form id>, the list of a bill form) with the custom
// parameters given as param:key=value, applies the steps that follow (field=value sets a value, op:KEY invokes an
// operation, click:KEY clicks a control), then prints what the page and the pages it opened show.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Launcher <form id> | list:<form id> [param:key=value ...]"
                    + " [field=value | op:KEY | click:KEY ...]");
            System.exit(2);
        }
        boolean list = args[0].startsWith("list:");
        FormShowParameter parameter = list ? new ListShowParameter() : isBill(args[0]) ? new BillShowParameter()
                : new FormShowParameter();
        if (parameter instanceof BillShowParameter) {
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        if (list) {
            ((ListShowParameter) parameter).setBillFormId(args[0].substring("list:".length()));
        } else {
            parameter.setFormId(args[0]);
        }
        List<String> steps = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("param:")) {
                String[] pair = args[i].substring("param:".length()).split("=", 2);
                parameter.getCustomParams().put(pair[0], pair.length > 1 ? pair[1] : null);
            } else {
                steps.add(args[i]);
            }
        }
        FormView view = list ? FormHost.openList((ListShowParameter) parameter, null) : FormHost.open(parameter, null);
        for (String step : steps) {
            if (step.startsWith("op:")) {
                System.out.println(step + " -> " + (view.invokeOperation(step.substring(3)).isSuccess() ? "done" : "cancelled"));
            } else if (step.startsWith("click:")) {
                view.click(step.substring("click:".length()));
            } else {
                String[] pair = step.split("=", 2);
                view.getModel().setValue(pair[0], pair.length > 1 ? pair[1] : null);
            }
        }
        print(view);
    }

    private static boolean isBill(String formId) {
        String kind = FormRegistry.get(formId).kind;
        return "bill".equals(kind) || "base".equals(kind);
    }

    private static void print(FormView view) {
        System.out.print(view.describe());
        for (FormShowParameter shown : view.getShownForms()) {
            System.out.println("---");
            print(FormHost.getView(shown.getPageId()));
        }
    }
}
