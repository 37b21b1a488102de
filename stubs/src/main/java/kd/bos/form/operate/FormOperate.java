// Stand-in for the platform class kd.bos.form.operate.FormOperate: an operation invoked on a form page.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
