/*
 * Drives a payment confirmation Form through a list of SMS entries, one screen per entry, and then
 * shows a result screen. Each command press on the UI thread only sets the sendRequested flag; the
 * polling loop in SMSLib.pay sees it through sendRequested() and calls send() on its own thread,
 * which sends the entry, then shows the next entry or calls finish. While state is not
 * MODE_PAYMENT, isActive stays true. Pressing OK on the result screen restores the earlier screen
 * and sets MODE_PAYMENT, which ends the loop. The caller must then call save, which updates the
 * BillingData and stores it.
 */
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
    
    /**
     * The constructor moves this to MODE_SENDING at once; only a return to MODE_PAYMENT makes
     * isActive false.
     */
    int state = MODE_PAYMENT;
    
    /**
     * Each entry is {address, second field, text to show}; the whole entry goes to SMSSender.send,
     * and a null address marks a step that only shows text.
     */
    String[][] messages;
    
    static final int MODE_PAYMENT = 0;
    
    final static int MODE_SENDING = 1;
    
    static final int MODE_FINISH = 2;
    
    /**
     * Index of the entry on screen; it moves forward only after that entry has been handled
     * without a send failure.
     */
    int index = 0;
    
    private Command okCommand;
    
    private Command cancelCommand;
    
    private Form form;
    
    /**
     * Counts only entries whose address was non-null and sent, so text-only steps do not add to
     * it.
     */
    int sentCount;
    
    boolean success;
    
    boolean sendRequested;
    
    public PaymentDialog(MIDlet midlet, String[][] messages) {
        this.sender = new SMSSender();
        this.messages = messages;
        this.state = PaymentDialog.MODE_SENDING;
        this.form = new Form("\u7f34\u8d39\u63d0\u793a");
        this.index = 0;
        this.sentCount = 0;
        this.form.setCommandListener(this);

        // 只有一条，且是消息信息
        String[] s = messages[0];
        // Only a single text-only entry, such as the one prepay builds when the saved balance
        // covers the price, goes straight to the result screen as a success without sending.
        if (s[0] == null && s[1] == null && messages.length == 1) {
            this.clearForm();
            this.state = PaymentDialog.MODE_FINISH;
            this.success = true;
            this.form.append(s[2]);
            this.okCommand = new Command("\u8fd4\u56de", Command.OK, 1);
            this.form.addCommand(this.okCommand);
        } else {
            this.show(s);
        }

        // The current screen is captured before the Form replaces it, so that OK on the result
        // screen can restore it.
        this.previous = Display.getDisplay(midlet).getCurrent();

        Display.getDisplay(midlet).setCurrent(this.form);
        this.midlet = midlet;

    }

    public final void clearForm() {
        this.form.deleteAll();
        if (this.okCommand != null) {
            this.form.removeCommand(this.okCommand);
        }
        if (this.cancelCommand != null) {
            this.form.removeCommand(this.cancelCommand);
        }
        this.okCommand = null;
        this.cancelCommand = null;
    }

    void show(String[] message) {
        this.clearForm();
        this.form.append(message[2]);
        if (message[0] == null) {
            this.okCommand = new Command("\u7ee7\u7eed", Command.OK, 1);
            this.cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
        } else {
            this.okCommand = new Command("\u70b9\u64ad", Command.OK, 1);
            this.cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
        }
        if (this.okCommand != null) {
            this.form.addCommand(this.okCommand);
        }
        if (this.cancelCommand != null) {
            this.form.addCommand(this.cancelCommand);
        }
    }

    void finish(boolean success) {
        this.state = PaymentDialog.MODE_FINISH;
        this.success = success;
        this.clearForm();
        if (success) {
            this.form.append("\u53d1\u9001\u6210\u529f.\n");
        } else {
            this.form.append("\u53d1\u9001\u5931\u8d25,\u7f34\u8d39\u8bb0\u5f55\u5df2\u4fdd\u5b58.");
        }
        if (this.index > 0) {
            this.form.append("\u672c\u6b21\u6210\u529f\u53d1\u9001" + this.sentCount + "\u6761\u77ed\u4fe1.");
        }

        this.okCommand = new Command("\u8fd4\u56de", Command.OK, 1);
        this.form.addCommand(this.okCommand);
    }

    public final void commandAction(Command cmd, Displayable dis) {

        // 获取命令类型
        int type = cmd.getCommandType();

        // While sending, OK only raises the flag and Cancel is ignored once the flag is set, so a
        // send in progress cannot be cut short. No case handles MODE_PAYMENT, so presses after
        // closing do nothing.
        switch (this.state) {
            case MODE_SENDING:
                // 发送请求处理完之前忽略按键
                if (type == Command.OK && !this.sendRequested) {
                    this.sendRequested = true;
                }
                if (type == Command.CANCEL && !this.sendRequested) {
                    this.finish(false);
                }
                break;
            case MODE_FINISH:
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
        return this.sendRequested;
    }

    public void send() {
        String[] r = this.messages[this.index];

        // A failed send ends the run at once with index unchanged; a text-only entry counts as a
        // passed step but not as a sent message.
        if (r[0] != null && (!this.sender.send(r))) {
            this.finish(false);
        } else {
            if (r[0] != null) {
                this.sentCount++;
            }

            this.index++;

            // 所有短信已发送，完成
            if (this.index >= this.messages.length) {
                this.finish(true);
            } else {
                this.show(this.messages[this.index]);
            }
        }
        // The flag is cleared after either branch, so the next OK press can be accepted.
        this.sendRequested = false;
    }

    /**
     * On success, balance 8 and price 5 give balance 3; balance 3 and price 5 give balance 0; in
     * both cases total grows by price. On failure, 2 sent messages at unitPrice 2 add 4 to
     * balance.
     */
    public boolean save(BillingData data) {
        if (this.success) {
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

        // The order balance, then total, is the order in which SMSLib.init reads the saved values.
        Settings.save(new int[]{data.balance, data.total}, "sms");
        boolean result = this.success;
        this.clearForm();
        
        return result;
    }
}
