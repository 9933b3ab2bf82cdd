package com.zenravio.lib;

import java.util.Random;

import com.a.a.a.a.a;

/**
 *
 * 计费数据
 */
final class d {

    // 应用属性
    String b; // 游戏

    int a_5; // 购买上限(元)，0为不限

    String c; // 版本

    String d_3; // 提示前缀

    String e_2; // 提示后缀

    int[] a_4; // 资费(元)

    // 缴费记录
    int b_2; // 预缴余额(元)

    int e; // 累计缴费(元)

    // 本次缴费
    int c_3; // 价格(元)

    int d; // 单条计费短信价格(元)

    a a; // 计费通道

    Random a_3 = new Random();

    /**
     * @param amount 点数
     * @return 金额
     */
    int a(int amount) {
        return this.a_4[amount];
    }
}
