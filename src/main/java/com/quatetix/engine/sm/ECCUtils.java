/*
 * Signs, verifies, encrypts and decrypts on a prime-field elliptic curve built from six hex
 * parameters, and wraps each operation in a byte-array form. The constructor builds the curve,
 * base point G and a key-pair generator once. Signing draws a fresh random scalar and its point
 * from that generator on each attempt, and encryption hands the generator to Cipher. Byte forms
 * have widths set by the order n: private keys and each signature half take its byte width, and
 * public keys are X then Y without the point's format byte.
 */
package com.quatetix.engine.sm;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * 椭圆曲线密码算算法实现
 */
public class ECCUtils {
    /**
     * 椭圆曲线初始参数
     */
    public static String ecc_param[] = {
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
            "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
            "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
            "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"
    };

    /**
     * 椭圆曲线相关参数字段
     */
    public BigInteger ecc_p;
    /**
     * These are parsed from the hex strings only in the constructor, which builds the curve, G and
     * the generator from them; assigning these fields later leaves those objects unchanged.
     */
    public BigInteger ecc_a;
    public BigInteger ecc_b;
    public BigInteger ecc_n;
    public BigInteger ecc_gx;
    public BigInteger ecc_gy;

    public ECCurve ecc_curve;
    public ECPoint ecc_point_g;
    public ECDomainParameters ecc_bc_spec;
    public ECKeyPairGenerator ecc_key_pair_generator;
    public ECFieldElement ecc_gx_fieldelement;
    public ECFieldElement ecc_gy_fieldelement;


    /**
     * 自定义椭圆曲线相关参数进行初始化
     *
     * @param param 自定义椭圆曲线离散域参数
     */
    public static ECCUtils Instance(String param[]) {
        return new ECCUtils(param);
    }

    /**
     * 默认椭圆曲线参数进行初始化
     */
    public static ECCUtils Instance() {
        return Instance(ecc_param);
    }

    /**
     * 椭圆曲线初始化
     *
     * @param param 自定义椭圆曲线离散域参数
     */
    public ECCUtils(String param[]) {
        // param needs at least six hex strings in the order p, a, b, n, gx, gy. A shorter array
        // throws ArrayIndexOutOfBoundsException, and a non-hex string throws
        // NumberFormatException.
        ecc_p = new BigInteger(param[0], 16);
        ecc_a = new BigInteger(param[1], 16);
        ecc_b = new BigInteger(param[2], 16);
        ecc_n = new BigInteger(param[3], 16);
        ecc_gx = new BigInteger(param[4], 16);
        ecc_gy = new BigInteger(param[5], 16);
        ecc_gx_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gx);
        ecc_gy_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gy);
        ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);
        ecc_point_g = new ECPoint.Fp(ecc_curve, ecc_gx_fieldelement, ecc_gy_fieldelement, false);
        ecc_bc_spec = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n);
        // A new SecureRandom seeds the generator, so each generated key pair, and thus each k used
        // in sign, is random.
        ECKeyGenerationParameters ecc_ecgenparam = new ECKeyGenerationParameters(ecc_bc_spec, new SecureRandom());
        ecc_key_pair_generator = new ECKeyPairGenerator();
        ecc_key_pair_generator.init(ecc_ecgenparam);
    }

    /**
     * Makes one signature attempt from the digest, private scalar d, random k and x1, the x
     * coordinate of k*G: r = (e + x1) mod n and s = ((1 + d)^-1 * (k - r*d)) mod n. It returns
     * null when r is 0, when r + k equals n, or when s is 0, so the caller can retry. Example with
     * n = 7, e = 3, x1 = 6, d = 2, k = 6: r = 2, the inverse of 3 is 5, k - r*d = 2, so s = 10 mod
     * 7 = 3.
     */
    public BigInteger[] sign(byte[] md, BigInteger userD, BigInteger k, BigInteger x1) {
        BigInteger e = new BigInteger(1, md);
        BigInteger r = e.add(x1);
        r = r.mod(ecc_n);
        if (r.equals(BigInteger.ZERO)) {
            return null;
        }
        if (r.add(k).equals(ecc_n)) {
            return null;
        }

        BigInteger inv_da_1 = userD.add(BigInteger.ONE);
        // modInverse throws ArithmeticException when 1 + d shares a factor with n, for example
        // when d = n - 1.
        inv_da_1 = inv_da_1.modInverse(ecc_n);
        BigInteger s = r.multiply(userD);
        s = k.subtract(s).mod(ecc_n);
        s = inv_da_1.multiply(s).mod(ecc_n);
        if (s.equals(BigInteger.ZERO)) {
            return null;
        }

        return new BigInteger[]{r, s};
    }

    /**
     * SM2签名
     *
     * @param md        对应于待签名数据进行SM3Hash运算后的数据摘要参数
     * @param userD     用户私钥的离散值
     * @param sm2Result SM2签名结果
     */
    public void sign(byte[] md, BigInteger userD, SM2Result sm2Result) {
        BigInteger[] rs;
        // Each pass takes a new key pair, using its private scalar as k and its public point's x
        // coordinate as x1, until the attempt is accepted.
        do {
            // S2:生成本次签名所需要的随机k值与其对应的椭圆曲线上的点k*G的x1坐标值
            AsymmetricCipherKeyPair key = ecc_key_pair_generator.generateKeyPair();
            ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) key.getPrivate();
            ECPublicKeyParameters ecpub = (ECPublicKeyParameters) key.getPublic();

            rs = sign(md, userD, ecpriv.getD(), ecpub.getQ().getXCoord().toBigInteger());
        } while(null == rs);

        sm2Result.r = rs[0];
        sm2Result.s = rs[1];
    }

    public void sign(byte[] md, BigInteger userD, ECPoint userKey, SM2Result sm2Result) {
        sign(md, userD, sm2Result);
    }

    /**
     * Runs the same computation as the two sign methods above in a single loop. A rejected r or s
     * restarts with a new k, and only an accepted pair is written to sm2Result.
     */
    public void sm2Sign_old(byte[] md, BigInteger userD, ECPoint userKey, SM2Result sm2Result) {
        // S1: 计算待签名数据摘要
        BigInteger e = new BigInteger(1, md);

        BigInteger k = null;
        ECPoint kp = null;
        BigInteger r = null;
        BigInteger s = null;

        while (true) {
            // S2:生成本次签名所需要的随机k值与其对应的椭圆曲线上的点k*G的x1坐标值
            AsymmetricCipherKeyPair key = ecc_key_pair_generator.generateKeyPair();
            ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) key.getPrivate();
            ECPublicKeyParameters ecpub = (ECPublicKeyParameters) key.getPublic();
            k = ecpriv.getD();
            kp = ecpub.getQ();

            // S3:计算R=(e+x1) mod n,判断R是否为0或者R+k是否等于n，若满足其中一个条件则返回S2重新开始
            r = e.add(kp.getXCoord().toBigInteger());
            r = r.mod(ecc_n);
            if (r.equals(BigInteger.ZERO)) {
                continue;
            }
            if (r.add(k).equals(ecc_n)) {
                continue;
            }

            // S4:计算s=((1+dA)^(-1) * (k-r*dA)) modn,若s=0，则返回S2迭代重新开始
            BigInteger da_1 = userD.add(BigInteger.ONE);
            da_1 = da_1.modInverse(ecc_n);

            s = r.multiply(userD);
            s = k.subtract(s).mod(ecc_n);
            s = da_1.multiply(s).mod(ecc_n);

            if (s.equals(BigInteger.ZERO)) {
                continue;
            }

            sm2Result.r = r;
            sm2Result.s = s;
            return;
        }
    }

    /**
     * SM2验签
     *
     * @param md 对应于待签名数据进行SM3Hash运算后的数据摘要参数
     * @param x  用户公钥椭圆曲线上X值
     * @param y  用户公钥椭圆曲线上Y值
     * @param r  SM2签名结果r
     * @param s  SM2签名结果s
     * @return 验证签名是否成功或失败
     */
    public boolean verify(byte[] md, BigInteger x, BigInteger y, BigInteger r, BigInteger s) {
        ECPoint userKey = ecc_curve.createPoint(x, y, false);
        return verify(md, userKey, r, s);
    }

    /**
     * SM2验签
     *
     * @param md        对应于待签名数据进行SM3Hash运算后的数据摘要参数
     * @param userKey   用户公钥椭圆曲线上的点
     * @param r         SM2签名结果r
     * @param s         SM2签名结果s
     * @return 验证签名是否成功或失败
     */
    public boolean verify(byte[] md, ECPoint userKey, BigInteger r, BigInteger s) {
        // e.1：传递待签名数据的Hash值参数
        BigInteger e = new BigInteger(1, md);

        // S3: 计算t = (r' + s') mod n
        BigInteger t = r.add(s).mod(ecc_n);

        // S4: 若t为0,则验证失败
        if (t.equals(BigInteger.ZERO)) {
            return false;
        }

        // S5:计算(x1, y1) = S*G + t*PA，并将x1转化为整数
        ECPoint x1y1 = ecc_point_g.multiply(s).normalize();
        x1y1 = x1y1.add(userKey.multiply(t)).normalize();

        // S6: 计算通过S - sign得到的R, 若R=r'(由S4传入的待验证的e中获得)，则返回true，否则返回false
        BigInteger R = e.add(x1y1.getXCoord().toBigInteger()).mod(ecc_n);

        return r.equals(R);
    }

    /**
     * SM2验签
     *
     * @param md        对应于待签名数据进行SM3Hash运算后的数据摘要参数
     * @param userKey   用户公钥椭圆曲线上的点
     * @param r         SM2签名结果r
     * @param s         SM2签名结果s
     * @param sm2Result 通过返回的SM2签名结果来验证签名是否成功 ( sm2Result.R == sm2Result.r 验签成功)
     */
    public void verify(byte[] md, ECPoint userKey, BigInteger r, BigInteger s, SM2Result sm2Result) {
        // R is cleared first so that the early return for t = 0 leaves it null, which verify(pk,
        // md, sign) treats as failure.
        sm2Result.R = null;
        // e.1：传递待签名数据的Hash值参数
        BigInteger e = new BigInteger(1, md);

        // S3: 计算t = (r' + s') mod n
        BigInteger t = r.add(s).mod(ecc_n);

        // S4: 若t为0,则验证失败
        if (t.equals(BigInteger.ZERO)) {
            return;
        }

        // S5:计算(x1, y1) = S*G + t*PA，并将x1转化为整数
        ECPoint x1y1 = ecc_point_g.multiply(s).normalize();
        x1y1 = x1y1.add(userKey.multiply(t)).normalize();

        // S6: 计算通过S - sign得到的R, 若R=r'(由S4传入的待验证的e中获得)，则返回true，否则返回false
        sm2Result.R = e.add(x1y1.getXCoord().toBigInteger()).mod(ecc_n);
    }

    /**
     * The output is C1 without its leading format byte, then the 32-byte C3, then C2, which has
     * the same length as data. With 32-byte coordinates encoded uncompressed in 65 bytes, 10 data
     * bytes give 64 + 32 + 10 = 106 bytes.
     */
    public byte[] encrypt(ECPoint userKey, byte[] data) {
        byte[] res = new byte[data.length + 32 + ecc_point_g.getEncoded().length - 1];

        byte[] source = new byte[data.length];
        System.arraycopy(data, 0, source, 0, data.length);

        Cipher cipher = new Cipher();
        ECPoint c1 = cipher.Init_enc(this.ecc_key_pair_generator, userKey);
        cipher.Encrypt(source);
        byte[] c3 = new byte[32];
        cipher.Dofinal(c3);

        // Offset 1 skips C1's format byte, and decrypt writes 0x04 back in its place.
        System.arraycopy(c1.getEncoded(), 1, res, 0, c1.getEncoded().length - 1);
        System.arraycopy(c3, 0, res, c1.getEncoded().length - 1, c3.length);
        System.arraycopy(source, 0, res, c1.getEncoded().length + c3.length - 1, source.length);

        return res;
    }

    /**
     * Splits the input by the layout that encrypt writes and decrypts C2. It returns null when the
     * check value produced after decryption differs from the stored C3. Input shorter than the
     * stored C1 plus 32 bytes gives c2 a negative length, so the allocation throws.
     */
    public byte[] decrypt(BigInteger userD, byte[] encryptedData) {
        byte[] enc = new byte[encryptedData.length];
        System.arraycopy(encryptedData, 0, enc, 0, encryptedData.length);

        byte[] c1 = new byte[ecc_point_g.getEncoded().length];
        byte[] c3 = new byte[32];
        byte[] c2 = new byte[encryptedData.length - c3.length - c1.length + 1];

        // 0x04 is the uncompressed-point tag that decodePoint needs before the stored X and Y
        // bytes.
        c1[0] = 0x04;
        System.arraycopy(encryptedData, 0, c1, 1, c1.length - 1);
        System.arraycopy(encryptedData, c1.length - 1, c3, 0, c3.length);
        System.arraycopy(encryptedData, c1.length + c3.length - 1, c2, 0, c2.length);

        ECPoint c1ECPoint = ecc_curve.decodePoint(c1);
        Cipher cipher = new Cipher();
        cipher.Init_dec(userD, c1ECPoint);
        cipher.Decrypt(c2);
        byte[] c3Res = new byte[32];
        cipher.Dofinal(c3Res);

        if (!MessageDigest.isEqual(c3, c3Res)) {
            return null;
        }

        return c2;
    }

    /**
     * 生成基本密钥对
     */
    public Sm2KeyPair generateKeyPair() {
        AsymmetricCipherKeyPair key = ecc_key_pair_generator.generateKeyPair();
        ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) key.getPrivate();
        ECPublicKeyParameters ecpub = (ECPublicKeyParameters) key.getPublic();

        byte[] privateKey = privateBigIntegerToBytes(ecpriv.getD());
        byte[] publicKey = publicBigIntegerToBytes(ecpub.getQ());

        return new Sm2KeyPair(privateKey, publicKey);
    }

    /**
     * java中BigInteger与bytes转换
     */
    public byte[] privateBigIntegerToBytes(BigInteger d) {
        int keySize = (this.ecc_n.bitLength() + 7) / 8;

        // toByteArray uses two's complement, so a value with its top bit set gains a leading zero:
        // a 32-byte d starting 0x80 comes back as 33 bytes, and the second branch drops the first
        // byte. Shorter values are right-aligned with zero padding, so d = 5 ends up in the last
        // byte. Anything longer returns null.
        int binSize = d.toByteArray().length;

        byte[] privateKey = new byte[keySize];
        if (binSize <= privateKey.length) {
            System.arraycopy(d.toByteArray(), 0, privateKey, privateKey.length - binSize, binSize);
        } else if (binSize == privateKey.length + 1) {
            System.arraycopy(d.toByteArray(), binSize - privateKey.length, privateKey, 0, privateKey.length);
        } else {
            return null;
        }

        return privateKey;
    }

    public BigInteger privateBytesToBigInteger(byte[] sk) {
        return new BigInteger(1, sk);
    }

    /**
     * java中Point与bytes转换
     */
    public byte[] publicBigIntegerToBytes(ECPoint pk) {
        // Copies the 2 * keySize bytes after the format byte, X then Y. This needs getEncoded to
        // return the uncompressed form, which is 2 * keySize + 1 bytes long.
        int keySize = (this.ecc_n.bitLength() + 7) / 8;

        byte[] publicKey = new byte[2 * keySize];

        System.arraycopy(pk.getEncoded(), 1, publicKey, 0, publicKey.length);

        return publicKey;
    }

    /**
     * Accepts bare X||Y, which gets a 0x04 tag prepended, or a form one byte longer that is passed
     * on as it is. Any other length, such as a 33-byte compressed key at a 32-byte width, returns
     * null.
     */
    public ECPoint publicBytesToBigInteger(byte[] pk) {
        int keySize = (this.ecc_n.bitLength() + 7) / 8;

        byte[] formatedPubKey;
        if (pk.length == 2 * keySize) {
            formatedPubKey = new byte[2 * keySize + 1];
            formatedPubKey[0] = 0x04;
            System.arraycopy(pk, 0, formatedPubKey, 1, pk.length);
        } else if (pk.length == 2 * keySize + 1) {
            formatedPubKey = pk;
        } else {
            return null;
        }

        return ecc_curve.decodePoint(formatedPubKey);
    }

    /**
     * java中BigInteger与bytes转换
     */
    public byte[] resultBigIntegerToBytes(SM2Result result) {
        byte[] r = privateBigIntegerToBytes(result.r);
        byte[] s = privateBigIntegerToBytes(result.s);

        byte[] sign = new byte[r.length + s.length];
        System.arraycopy(r, 0, sign, 0, r.length);
        System.arraycopy(s, 0, sign, r.length, s.length);

        return sign;
    }

    /**
     * The first keySize bytes hold r and the rest hold s.
     */
    public SM2Result resultBytesToBigInteger(byte[] result) {
        int keySize = (this.ecc_n.bitLength() + 7) / 8;

        if (result.length != 2 * keySize) {
            return null;
        }

        byte[] buf = new byte[keySize];

        SM2Result sm2Result = new SM2Result();

        System.arraycopy(result, 0, buf, 0, buf.length);
        sm2Result.r = privateBytesToBigInteger(buf);

        // Reusing buf for s leaves r intact, because BigInteger keeps no reference to the array it
        // was built from.
        System.arraycopy(result, buf.length, buf, 0, buf.length);
        sm2Result.s = privateBytesToBigInteger(buf);

        return sm2Result;
    }

    public byte[] sign(byte[] sk, byte[] md) {
        SM2Result sm2Result = new SM2Result();

        sign(md, privateBytesToBigInteger(sk), sm2Result);

        return resultBigIntegerToBytes(sm2Result);
    }

    /**
     * Returns false without throwing when the key or signature has the wrong length, or when the
     * recomputed R is null or differs from r.
     */
    public boolean verify(byte[] pk, byte[] md, byte[] sign) {
        ECPoint ecPoint = publicBytesToBigInteger(pk);
        if (null == ecPoint) {
            return false;
        }

        SM2Result sm2Result = resultBytesToBigInteger(sign);
        if (null == sm2Result) {
            return false;
        }

        verify(md, ecPoint, sm2Result.r, sm2Result.s, sm2Result);

        return null != sm2Result.R && sm2Result.R.equals(sm2Result.r);
    }

    public byte[] encrypt(byte[] pk, byte[] data) {
        ECPoint ecPoint = publicBytesToBigInteger(pk);
        if (null == ecPoint) {
            return null;
        }

        return encrypt(ecPoint, data);
    }

    public byte[] decrypt(byte[] sk, byte[] encryptedData) {
        return decrypt(privateBytesToBigInteger(sk), encryptedData);
    }
}
