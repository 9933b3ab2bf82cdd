/*
 * Holds the billing state in static fields shared by every instance: init loads the configuration
 * and saved balance, prepay builds the list of SMS entries for one purchase, and pay shows them
 * and blocks until the dialog closes. The calls need that order, since prepay reads the data that
 * init makes and pay reads the messages that prepay builds. Saved balance and total carry over
 * between runs through Settings under the name "sms", and isLimit compares the running total with
 * the configured limit.
 */
package com.zenravio.lib;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class SMSLib {

    private static BillingData data;

    private static String[][] messages;

    private static MIDlet midlet;

    private static int price;

    /**
     * 初始化 SMSLib，从应用属性中读取计费配置
     *
     * @param app MIDlet
     */
    public void init(MIDlet app) {
        // Each property is read through Settings.getProperty, which Base64-decodes it and returns
        // null if it is missing.
        SMSLib.midlet = app;
        SMSLib.data = new BillingData();
        BillingData data = SMSLib.data;
        try {
            data.game = Settings.getProperty(app, "game");
            data.limit = Integer.parseInt(Settings.getProperty(app, "limit"));
            data.edition = Settings.getProperty(app, "edition");
            data.prefix = Settings.getProperty(app, "prefix");
            data.suffix = Settings.getProperty(app, "suffix");
            data.prefix = data.prefix == null ? "" : data.prefix;
            data.suffix = data.suffix == null ? "" : data.suffix;
            // A missing game, limit or tariff property leads to a parse error or a null
            // dereference; prefix and suffix may be absent and fall back to empty strings.
            String[] tariff = split(Settings.getProperty(app, "tariff").trim(), ",");
            data.tariff = new int[tariff.length];
            for (int i = 0; i < data.tariff.length; i++) {
                data.tariff[i] = Integer.parseInt(tariff[i]);
            }
            // 读取之前保存的缴费记录
            int[] saved = Settings.load("sms");
            // load returns null when nothing has been saved yet, and then balance and total keep
            // their initial values.
            if (saved != null) {
                data.balance = saved[0];
                data.total = saved[1];
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            // Any configuration error is turned into an unchecked exception, so init never returns
            // with partly loaded data.
            throw new RuntimeException();
        }
    }

    /**
     * 按分隔符拆分字符串
     */
    private static String[] split(String s, String separator) {
        Vector positions = new Vector(64);
        int len = separator.length();
        int index;
        // Each separator position is recorded, and the end of the string is appended as the final
        // boundary. For "1,2,3" the positions are 1, 3 and then 5, which gives "1", "2" and "3".
        // With no separator the whole string is the only part.
        for (int i = 0; i < s.length() && (index = s.indexOf(separator, i)) >= 0; i = index + len + 1) {
            positions.addElement(new Integer(index));
        }
        positions.addElement(new Integer(s.length()));
        String[] parts = new String[positions.size()];
        int start = 0;
        for (int i = 0; i < parts.length; i++) {
            int end = ((Integer) positions.elementAt(i)).intValue();
            parts[i] = s.substring(start, end);
            start = end + len;
        }
        return parts;
    }

    /**
     * 生成付费短信信息
     *
     * @param amount 点数
     * @param code 计费点编号
     */
    public void prepay(int amount, int code) {
        SMSLib.price = SMSLib.data.getPrice(amount);
        BillingData data = SMSLib.data;
        data.price = SMSLib.price;
        int fee;
        // If the saved balance covers the price, a single text-only entry is built and no channel
        // is fetched. Otherwise the fee is only what the balance does not cover: price 6 with
        // balance 1 gives fee 5.
        if (data.balance > 0) {
            if (SMSLib.price <= data.balance) {
                // 之前的缴费足够支付本次费用
                SMSLib.messages = new String[][]{new String[]{null, null,
                        "\u672c\u6b21\u4fe1\u606f\u8d39" + SMSLib.price
                                + "\u5143\uff0c\u6263\u9664\u4e4b\u524d\u7f34\u8d39\u7684\u91d1\u989d\uff0c\u672c\u6b21\u514d\u8d39\u3002"}};
                return;
            }
            fee = SMSLib.price - data.balance;
        } else {
            fee = SMSLib.price;
        }
        String point = String.valueOf(code);
        // The code is padded to two digits, so 5 becomes "05".
        if (point.length() < 2) {
            point = "0" + point;
        }
        data.channel = com.a.a.a.a.a.a_3(data.random, data.game, point, data.edition, String.valueOf(SMSLib.price));
        // For an odd fee the channel is fetched again until channel.a_3 is 1. For example, a fee
        // of 5 then divides into five messages of 1, so count times unitPrice equals the fee.
        if (fee % 2 != 0) {
            // 费用为奇数时，重新获取直到单条价格为1
            while (data.channel.a_3 != 1) {
                data.channel = com.a.a.a.a.a.a_3(data.random, data.game, point, data.edition, String.valueOf(SMSLib.price));
            }
        }
        data.unitPrice = data.channel.a_3;
        int count = fee / data.unitPrice;
        String[][] result;
        // With a non-null channel.a, one extra entry to that address comes first and the count
        // charged entries to channel.c follow, so count 3 gives 4 entries numbered 1 to 3 after
        // the first. Otherwise there are only the count entries, numbered from 0.
        if (data.channel.a != null) {
            // 先发送一条免费短信，再发送计费短信
            int total = count + 1;
            result = new String[total][];
            String text;
            if (data.balance > 0) {
                text = data.prefix + "\u672c\u6b21\u4fe1\u606f\u8d39\u539f\u4e3a" + SMSLib.price
                        + "\u5143, \u6263\u9664\u4e4b\u524d\u7f34\u8d39\u7684\u91d1\u989d\uff0c\u4fe1\u606f\u8d39\u5171\u8ba1"
                        + data.unitPrice * count + "\u5143\uff0c\u9700\u53d1\u90011\u6761\u514d\u8d39\u77ed\u4fe1\u548c"
                        + count + "\u6761" + data.unitPrice
                        + "\u5143\u6536\u8d39\u77ed\u4fe1\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"
                        + data.suffix;
            } else {
                text = data.prefix + "\u672c\u6b21\u4fe1\u606f\u8d39\u5171\u8ba1"
                        + data.unitPrice * count + "\u5143\uff0c\u9700\u53d1\u90011\u6761\u514d\u8d39\u77ed\u4fe1\u548c"
                        + count + "\u6761" + data.unitPrice
                        + "\u5143\u6536\u8d39\u77ed\u4fe1\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"
                        + data.suffix;
            }
            String first = text
                    + "\n\u7b2c\u4e00\u6761\u77ed\u4fe1\u514d\u8d39\uff0c\u7528\u6765\u53d1\u9001\u6e38\u620f\u4fe1\u606f\u3002";
            result[0] = new String[]{"sms://" + data.channel.a, data.channel.b, first};
            for (int i = 1; i < total; i++) {
                result[i] = new String[]{"sms://" + data.channel.c, data.channel.d,
                        data.channel.e + "\n\u60a8\u5df2\u53d1\u9001" + i
                                + "\u6761\u8ba1\u8d39\u77ed\u4fe1,\u8fd8\u9700\u8981\u53d1\u9001" + (total - i)
                                + "\u8ba1\u8d39\u6761\u77ed\u4fe1\u3002"};
            }
        } else {
            result = new String[count][];
            String text;
            if (data.balance > 0) {
                text = data.prefix + "\u672c\u6b21\u4fe1\u606f\u8d39\u539f\u4e3a" + SMSLib.price
                        + "\u5143, \u6263\u9664\u4e4b\u524d\u7f34\u8d39\u7684\u91d1\u989d\uff0c\u4fe1\u606f\u8d39\u5171\u8ba1"
                        + data.unitPrice * count + "\u5143\uff0c\u53d1\u9001" + count + "\u6761" + data.unitPrice
                        + "\u5143\u77ed\u4fe1\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002" + data.suffix
                        + "\n";
            } else {
                text = data.prefix + "\u672c\u6b21\u4fe1\u606f\u8d39\u5171\u8ba1"
                        + data.unitPrice * count + "\u5143\uff0c\u53d1\u9001" + count + "\u6761" + data.unitPrice
                        + "\u5143\u77ed\u4fe1\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002" + data.suffix
                        + "\n";
            }
            for (int i = 0; i < count; i++) {
                result[i] = new String[]{"sms://" + data.channel.c, data.channel.d,
                        text + data.channel.e + "\n\u60a8\u5df2\u53d1\u9001" + i
                                + "\u6761\u8ba1\u8d39\u77ed\u4fe1,\u8fd8\u9700\u8981\u53d1\u9001" + (count - i)
                                + "\u6761\u77ed\u4fe1\u3002"};
            }
        }
        SMSLib.messages = result;
    }

    /**
     * 显示购买面板
     *
     * @return true表示用户已付费成功，发送失败或用户点击取消时返回false
     */
    public boolean pay() {
        // The loop runs on the caller's thread, so sending happens here and not on the UI event
        // thread. It checks every 100 ms until the dialog returns to MODE_PAYMENT.
        PaymentDialog pd = new PaymentDialog(SMSLib.midlet, SMSLib.messages);
        while (pd.isActive()) {
            if (pd.sendRequested()) {
                pd.send();
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {

            }
        }
        // save both stores the updated balance and total and returns whether the run succeeded.
        return pd.save(SMSLib.data);
    }

    /**
     * 检测点数上限
     *
     * @return true表示达到购买上限
     */
    public boolean isLimit() {
        // A limit of 0 means no cap; limit 10 with total 10 already counts as reached.
        return SMSLib.data.limit != 0 && SMSLib.data.limit <= SMSLib.data.total;
    }

    /**
     * 获取付费金额
     *
     * @param amount 点数
     * @return 金额
     */
    public int getPrice(int amount) {
        return SMSLib.data.getPrice(amount);
    }
}
