/*
 * Shows the price of one point from SMSLib on a form and, when the form's command is pressed, pays
 * for it on a new thread and shows the outcome. startApp calls init before getPrice, and run calls
 * prepay before pay, which returns whether the payment went through.
 */
package com.zenravio.example;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import com.zenravio.lib.SMSLib;

/**
 *
 * 示例游戏：显示价格，购买时缴费
 */
public class Example extends MIDlet implements CommandListener, Runnable {

    /**
     * Point index passed both to getPrice for the displayed price and to prepay for the payment.
     */
    static final int AMOUNT = 1;

    /**
     * Passed to prepay as its second argument alongside AMOUNT.
     */
    static final int CODE = 1;

    final SMSLib lib = new SMSLib();

    final Form form = new Form("\u793a\u4f8b\u6e38\u620f");

    final StringItem price = new StringItem("\u4ef7\u683c", null);

    final StringItem result = new StringItem("\u7ed3\u679c", null);

    final Command buy = new Command("\u8d2d\u4e70", Command.SCREEN, 1);

    public Example() {
        this.form.append(this.price);
        this.form.append(this.result);
        this.form.addCommand(this.buy);
        this.form.setCommandListener(this);
    }

    protected void startApp() {
        // init runs before getPrice because it loads the tariff and the saved record that price
        // and payment use.
        this.lib.init(this);
        this.price.setText(this.lib.getPrice(AMOUNT) + "\u5143");
        Display.getDisplay(this).setCurrent(this.form);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command cmd, Displayable dis) {
        // pay() 等到缴费框关闭才返回
        new Thread(this).start();
    }

    /**
     * Runs on its own thread so the UI thread stays free to handle the payment dialog; the result
     * line is written only after pay returns.
     */
    public void run() {
        this.lib.prepay(AMOUNT, CODE);
        boolean paid = this.lib.pay();
        this.result.setText("pay: " + paid + ", isLimit: " + this.lib.isLimit());
    }
}
