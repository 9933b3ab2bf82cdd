/*
 * Drives SMSLib end to end inside a headless MicroEmulator running the Example MIDlet. Class setup
 * boots the emulator once and takes the live JAD attributes. Before each test the saved record and
 * the SMS connection's delivery flag are reset, and afterwards the JAD is restored. Tests read
 * SMSLib's data and messages fields by reflection to check what prepay built, and run pay through
 * a FutureTask on its own thread because it blocks until the dialog closes. Screens are driven by
 * press and await, which find a command by label on the current screen.
 */
package com.zenravio.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/** Runs the library in MicroEmulator with the example MIDlet and its JAD (tariff 1,2,4,5, limit 10). */
public class SMSLibTest {

    static MIDlet midlet;

    /**
     * Live attributes that init reads, so tests edit them in place; original is the startup copy
     * that restore puts back.
     */
    static Attributes jad;

    static Attributes original;

    /**
     * A new SMSLib per test, but data and messages are static, so they keep the state of the most
     * recent init or prepay.
     */
    final SMSLib lib = new SMSLib();

    /**
     * Last command fired; await skips it so the next match comes from a newly shown screen.
     */
    Command pressed;

    @BeforeClass
    public static void start() throws Exception {
        // Daemon thread, so the running emulator does not keep the JVM alive after the tests.
        Thread emulator = new Thread(() -> Headless.main(new String[]{"--appclassloader", "system",
                "--propertiesjad", "example/example.jad", "com.zenravio.example.Example"}));
        emulator.setDaemon(true);
        emulator.start();
        // Polls every 100 ms until the form is current, which means startApp, and with it init,
        // has run.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || display() == null || display().getCurrent() == null) {
            Thread.sleep(100);
        }
        // Common keeps the parsed JAD in a private field; reflection exposes its main attributes.
        Field field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        jad = ((java.util.jar.Manifest) field.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        original = new Attributes(jad);
    }

    @Before
    public void reset() throws Exception {
        // With delivery off every send fails, so only tests that switch it on get messages
        // through; the record {balance, total} starts at {0, 0}.
        Connection.delivery = false;
        Connection.delivered.removeAllElements();
        Settings.save(new int[]{0, 0}, "sms");
    }

    @After
    public void restore() {
        // Clearing before putAll also drops attributes a test added.
        jad.clear();
        jad.putAll(original);
    }

    @Test
    public void initReadsJadAndRecord() throws Exception {
        Settings.save(new int[]{3, 7}, "sms");
        lib.init(midlet);
        BillingData data = data();
        assertEquals("示例游戏", data.game);
        assertEquals(10, data.limit);
        assertEquals("1.0", data.edition);
        assertEquals("【示例】", data.prefix);
        assertEquals("客服：示例", data.suffix);
        assertArrayEquals(new int[]{1, 2, 4, 5}, data.tariff);
        assertEquals(3, data.balance);
        assertEquals(7, data.total);
    }

    @Test
    public void initWithoutAttributes() throws Exception {
        // Missing prefix and suffix fall back to empty strings, but a missing tariff makes init
        // throw.
        jad.remove(new Attributes.Name("prefix"));
        jad.remove(new Attributes.Name("suffix"));
        lib.init(midlet);
        assertEquals("", data().prefix);
        assertEquals("", data().suffix);
        jad.remove(new Attributes.Name("tariff"));
        try {
            lib.init(midlet);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void getPrice() {
        lib.init(midlet);
        // Tariff 1,2,4,5 gives getPrice(2) = tariff[2] = 4.
        assertEquals(4, lib.getPrice(2));
    }

    @Test
    public void prepayBalanceCoversPrice() throws Exception {
        // Balance 2 or 3 covers the 2 yuan price, so prepay builds a single entry with no number
        // and a 2 yuan fee line.
        for (int balance = 2; balance <= 3; balance++) {
            Settings.save(new int[]{balance, 0}, "sms");
            lib.init(midlet);
            lib.prepay(1, 1);
            String[][] messages = messages();
            assertEquals(1, messages.length);
            assertNull(messages[0][0]);
            assertTrue(messages[0][2].startsWith("本次信息费2元"));
        }
        // Pays from the last run's balance of 3: the dialog offers only return, pay gives true and
        // the record becomes {3−2, 0+2} = {1, 2}.
        FutureTask<Boolean> pay = pay();
        press("返回");
        assertTrue(pay.get(10, TimeUnit.SECONDS));
        assertArrayEquals(new int[]{1, 2}, Settings.load("sms"));
    }

    @Test
    public void prepayOddFeeLessBalance() throws Exception {
        Settings.save(new int[]{1, 0}, "sms");
        lib.init(midlet);
        // Price 4 less balance 1 leaves 3 yuan. Across 20 random channels the odd fee always
        // becomes three 1 yuan messages to the charged number, and repeated prepay calls leave the
        // balance unchanged.
        for (int i = 0; i < 20; i++) {
            lib.prepay(2, 1);
            String[][] messages = messages();
            assertEquals(3, messages.length);
            for (int j = 0; j < 3; j++) {
                assertEquals("sms://" + data().channel.c, messages[j][0]);
            }
            assertTrue(messages[0][2].startsWith("【示例】本次信息费原为4元, 扣除之前缴费的金额，信息费共计3元，发送3条1元短信"));
        }
    }

    @Test
    public void prepayTwoYuanChannelSendsFreeSmsFirst() throws Exception {
        lib.init(midlet);
        // Repeats until the random channel costs 2 yuan. A 4 yuan fee then gives one free message
        // carrying channel.b, followed by two 2 yuan messages.
        do {
            lib.prepay(2, 1);
        } while (data().unitPrice != 2);
        String[][] messages = messages();
        assertEquals(3, messages.length);
        assertEquals("sms://" + data().channel.a, messages[0][0]);
        assertEquals(data().channel.b, messages[0][1]);
        assertTrue(messages[0][2].startsWith("【示例】本次信息费共计4元，需发送1条免费短信和2条2元收费短信"));
        assertEquals("sms://" + data().channel.c, messages[2][0]);
    }

    @Test
    public void payThroughExample() throws Exception {
        lib.init(midlet);
        Connection.delivery = true;
        Displayable game = display().getCurrent();
        // Pressing the game's command starts Example.run; the first confirmation appears only
        // after prepay, so messages is ready once it is pressed.
        press("购买");
        press("点播");
        String[][] messages = messages();
        // Starts at 1 because the first message was confirmed before messages was read.
        for (int i = 1; i < messages.length; i++) {
            press("点播");
        }
        await("返回");
        assertTrue(text().startsWith("发送成功."));
        press("返回");
        await("购买");
        assertSame(game, display().getCurrent());
        for (int i = 0; i < messages.length; i++) {
            assertArrayEquals(new String[]{messages[i][0].substring(6), messages[i][1]},
                    (String[]) Connection.delivered.elementAt(i));
        }
        // Example writes its result after pay returns on its own thread, so this polls for up to
        // 10 s.
        for (int i = 0; i < 100 && !text().endsWith("pay: true, isLimit: false"); i++) {
            Thread.sleep(100);
        }
        assertTrue(text().endsWith("pay: true, isLimit: false"));
        // Price 2 with balance 0 is fully charged, leaving {0, 2}.
        assertArrayEquals(new int[]{0, 2}, Settings.load("sms"));
    }

    @Test
    public void payCancelledOrRefused() throws Exception {
        lib.init(midlet);
        lib.prepay(1, 1);
        FutureTask<Boolean> pay = pay();
        // Cancelling, then returning, makes pay return false.
        press("取消");
        press("返回");
        assertFalse(pay.get(10, TimeUnit.SECONDS));

        // Amount 3 costs 5 yuan. Delivery is on for the first confirmation only, so the second
        // send fails.
        lib.prepay(3, 1);
        pay = pay();
        Connection.delivery = true;
        press("点播");
        // Skips the 点播 just pressed and waits for the next confirmation screen.
        await("点播");
        Connection.delivery = false;
        press("点播");
        await("返回");
        assertEquals("发送失败,缴费记录已保存.本次成功发送1条短信.", text());
        press("返回");
        assertFalse(pay.get(10, TimeUnit.SECONDS));
        // The one message delivered before the refusal is kept as 1 yuan of balance, while total
        // stays 0.
        assertArrayEquals(new int[]{1, 0}, Settings.load("sms"));
    }

    @Test
    public void isLimit() {
        // Limit 10: total 9 is under it, and total 10 reaches it.
        Settings.save(new int[]{0, 9}, "sms");
        lib.init(midlet);
        assertFalse(lib.isLimit());
        Settings.save(new int[]{0, 10}, "sms");
        lib.init(midlet);
        assertTrue(lib.isLimit());
        // With this limit value, even total 10 no longer counts as reaching the limit.
        jad.putValue("limit", "MA==");
        lib.init(midlet);
        assertFalse(lib.isLimit());
    }

    static BillingData data() throws Exception {
        return (BillingData) field("data");
    }

    static String[][] messages() throws Exception {
        return (String[][]) field("messages");
    }

    static Object field(String name) throws Exception {
        Field field = SMSLib.class.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver works because the read SMSLib fields are static.
        return field.get(null);
    }

    FutureTask<Boolean> pay() {
        // pay blocks until its dialog closes, so it runs on another thread and tests wait on the
        // task with a timeout.
        FutureTask<Boolean> pay = new FutureTask<>((Callable<Boolean>) lib::pay);
        new Thread(pay).start();
        return pay;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static String text() {
        // Assumes the current screen is a Form whose items are all StringItems.
        Form form = (Form) display().getCurrent();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    static Vector commands(Displayable screen) throws Exception {
        // Displayable's getCommands is not public, so it is called by reflection.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector) method.invoke(screen);
    }

    /** Waits for a command with this label on a screen, other than the one pressed last. */
    Command await(String label) throws Exception {
        // About 10 s of 100 ms polls, then fails showing the current screen's text.
        for (int i = 0; i < 100; i++) {
            Displayable screen = display().getCurrent();
            for (Object command : commands(screen)) {
                if (command != pressed && ((Command) command).getLabel().equals(label)) {
                    return (Command) command;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + label + " on " + text());
    }

    void press(String label) throws Exception {
        pressed = await(label);
        // Sends the command to the current screen's listener through DisplayAccess.
        display().commandAction(pressed, display().getCurrent());
    }
}
