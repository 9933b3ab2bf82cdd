package com.zenravio.lib;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class PaymentDialog implements CommandListener {
    
    private Displayable previous;
    
    private MIDlet midlet;
    
    SMSSender sender;
    
    int state = MODE_PAYMENT;
    
    String[][] mes;
    
    static final int MODE_PAYMENT = 0;
    
    final static int MODE_SENDING = 1;
    
    static final int MODE_FINISH = 2;
    
    int index = 0;
    
    private Command command;
    
    private Command command0;
    
    private Form form;
    
    int sentCount;
    
    boolean bool;
    
    boolean bool2;
    
    public PaymentDialog(MIDlet midlet, String mes[][]) {
        this.sender = new SMSSender();
        this.mes = mes;
        this.state = PaymentDialog.MODE_SENDING;
        this.form = new Form("\u7f34\u8d39\u63d0\u793a");
        this.index = 0;
        this.sentCount = 0;
        this.form.setCommandListener(this);

        // 只有一条，且是消息信息
        String[] s = mes[0];
        if (s[0] == null && s[1] == null && mes.length == 1) {
            this.clearForm();
            this.state = PaymentDialog.MODE_FINISH;
            this.bool = true;
            this.form.append(s[2]);
            this.command = new Command("\u8fd4\u56de", Command.OK, 1);
            this.form.addCommand(this.command);
        } else {
            this.show(s);
        }

        this.previous = Display.getDisplay(midlet).getCurrent();

        Display.getDisplay(midlet).setCurrent(this.form);
        this.midlet = midlet;

    }

    public final void clearForm() {
        this.form.deleteAll();
        if (this.command != null) {
            this.form.removeCommand(this.command);
        }
        if (this.command0 != null) {
            this.form.removeCommand(this.command0);
        }
        this.command = null;
        this.command0 = null;
    }

    void show(String[] result) {
        this.clearForm();
        this.form.append(result[2]);
        if (result[0] == null) {
            this.command = new Command("\u7ee7\u7eed", Command.OK, 1);
            this.command0 = new Command("\u53d6\u6d88", Command.CANCEL, 1);
        } else {
            this.command = new Command("\u70b9\u64ad", Command.OK, 1);
            this.command0 = new Command("\u53d6\u6d88", Command.CANCEL, 1);
        }
        if (this.command != null) {
            this.form.addCommand(this.command);
        }
        if (this.command0 != null) {
            this.form.addCommand(this.command0);
        }
    }

    void finish(boolean success) {
        this.state = PaymentDialog.MODE_FINISH;
        this.bool = success;
        this.clearForm();
        if (success) {
            this.form.append("\u53d1\u9001\u6210\u529f.\n");
        } else {
            this.form.append("\u53d1\u9001\u5931\u8d25,\u7f34\u8d39\u8bb0\u5f55\u5df2\u4fdd\u5b58.");
        }
        if (this.index > 0) {
            this.form.append(( new StringBuffer()).append("\u672c\u6b21\u6210\u529f\u53d1\u9001").append(this.sentCount).append("\u6761\u77ed\u4fe1.").toString());
        }

        this.command = new Command("\u8fd4\u56de", Command.OK, 1);
        this.form.addCommand(this.command);
    }

    public final void commandAction(Command cmd, Displayable dis) {

        // 获取命令类型
        int type = cmd.getCommandType();

        switch (this.state) {
            case 1:
                // 发送请求处理完之前忽略按键
                if (type == Command.OK && !this.bool2) {
                    this.bool2 = true;
                }
                if (type == Command.CANCEL && !this.bool2) {
                    this.finish(false);
                }
                break;
            case 2:
                if (type == Command.OK) {
                    Display.getDisplay(this.midlet).setCurrent(this.previous);
                    this.state = PaymentDialog.MODE_PAYMENT;
                }
                break;
        }
    }

    public boolean isActive() {
        return this.state != PaymentDialog.MODE_PAYMENT;
    }

    public boolean sendRequested() {
        return this.bool2;
    }

    public void send() {
        String[] r = this.mes[this.index];

        if (r[0] != null && (!this.sender.send(r))) {
            this.finish(false);
        } else {
            if (r[0] != null) {
                this.sentCount++;
            }

            this.index++;

            // 所有短信已发送，完成
            if (this.index >= this.mes.length) {
                this.finish(true);
            } else {
                this.show(this.mes[this.index]);
            }
        }
        this.bool2 = false;
    }

    public boolean save(BillingData data) {
        if (this.bool) {
            if (data.balance > data.price) {
                data.balance -= data.price;
            } else {
                data.balance = 0;
                data.price -= data.balance;
            }
            data.total += data.price;
        } else {
            // 发送失败时，已发送的计费短信金额记为预缴
            data.balance += this.sentCount * data.unitPrice;
        }

        Settings.save(new int[]{data.balance, data.total}, "sms");
        boolean result = this.bool;
        this.clearForm();
        
        return result;
    }
}
