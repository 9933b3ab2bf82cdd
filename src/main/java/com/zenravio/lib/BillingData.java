package com.zenravio.lib;

import java.util.Random;

import com.a.a.a.a.a;

/**
 *
 * 计费数据
 */
final class BillingData {

    // 应用属性
    String game; // 游戏

    int limit; // 购买上限(元)，0为不限

    String edition; // 版本

    String prefix; // 提示前缀

    String suffix; // 提示后缀

    int[] tariff; // 资费(元)

    // 缴费记录
    int balance; // 预缴余额(元)

    int total; // 累计缴费(元)

    // 本次缴费
    int price; // 价格(元)

    int unitPrice; // 单条计费短信价格(元)

    a channel; // 计费通道

    Random random = new Random();

    /**
     * @param amount 点数
     * @return 金额
     */
    int getPrice(int amount) {
        // amount is a zero-based index into the tariff, so tariff 1,2,4,5 gives 4 for amount 2. An
        // amount outside the list throws.
        return this.tariff[amount];
    }
}
