package com.quatetix.engine.sm;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import com.quatetix.engine.util.Util;

/**
 * SM2 on its recommended 256-bit curve (GB/T 32918.5); signing and verifying come from ECCUtils.
 */
public class SM2 extends ECCUtils {
    /**
     * SM2推荐曲线参数
     */
    public static String sm2_param[] = ecc_param;

    public static SM2 Instance() {
        return new SM2(sm2_param);
    }

    public SM2(String param[]) {
        super(param);
    }

    /**
     * Z = SM3(ENTL || ID || a || b || Gx || Gy || xA || yA), ENTL being the ID's length in bits.
     */
    public byte[] sm2GetZ(byte[] userId, ECPoint userKey) {
        SM3Digest sm3 = new SM3Digest();
        int len = userId.length * 8;
        sm3.update((byte) (len >> 8 & 0xFF));
        sm3.update((byte) (len & 0xFF));
        sm3.update(userId, 0, userId.length);

        ECPoint key = userKey.normalize();
        byte[][] values = {
                Util.byteConvert32Bytes(ecc_a), Util.byteConvert32Bytes(ecc_b),
                Util.byteConvert32Bytes(ecc_gx), Util.byteConvert32Bytes(ecc_gy),
                Util.byteConvert32Bytes(key.getXCoord().toBigInteger()),
                Util.byteConvert32Bytes(key.getYCoord().toBigInteger())
        };
        for (byte[] value : values) {
            sm3.update(value, 0, value.length);
        }

        byte[] z = new byte[sm3.getDigestSize()];
        sm3.doFinal(z, 0);
        return z;
    }
}
