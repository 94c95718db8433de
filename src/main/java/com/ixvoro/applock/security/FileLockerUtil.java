/*
 * Encrypts and decrypts files with DES under the fixed KEY. encryOption and decryOption first
 * check that the input exists, then pick a path. A txt file under FILE_SIZE is read whole and run
 * through one DES/CBC/PKCS5Padding cipher with the fixed iv. Every other file goes through
 * 1024-byte chunks, each with its own cipher keyed by getKey. Each worker catches failures and
 * returns false. Decryption must take the same path encryption took, which is why the two size
 * tests are paired.
 */
package com.ixvoro.applock.security;

import com.ixvoro.applock.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileLockerUtil {

    /** 文件加密密钥 */

    private static final String KEY = "20220325";

    /**
     * Serves both as the SecretKeySpec algorithm and as getKey's type, so getKey builds an 8-byte
     * key here.
     */
    private static final String ALG = "DES";

    /**
     * Fixed IV for the whole-file CBC path; encryTxtOption and decryTxtOption must share it, or
     * the first decrypted block comes out wrong.
     */
    private static byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };

    /**
     * 5 * 1024 = 5120 bytes, the size limit for the whole-file txt path.
     */
    private static final long FILE_SIZE = 1024 * 5;

    /**
     * Builds a key of the length the algorithm needs (DES 8, DESede 24, AES 16 bytes) from
     * arrBTmp, or returns null for any other name; a null algType throws.
     */
    public static Key getKey(byte[] arrBTmp,String algType) {
        if(algType.equals("DES")||algType.equals("DESede")||algType.equals("AES")){
            byte[] arrB ;

            if(algType.equals("DES")){
                arrB = new byte[8];
            }else if(algType.equals("DESede")){
                arrB = new byte[24];
            }else{
                arrB = new byte[16];
            }

            // i walks the key and j the source, with j wrapping to 0 at the source's end, so
            // source bytes repeat: an 8-byte source fills DESede's 24 bytes three times, and a
            // longer source is cut to the key size. An empty source throws on arrBTmp[0].
            for (int i = 0, j = 0; i < arrB.length; i++, j++) {
                if (j >= arrBTmp.length) {
                    j = 0;
                }
                arrB[i] = arrBTmp[j];
            }
            Key key = new SecretKeySpec(arrB,algType);
            return key;

        }else{
            return null;
        }
    }

    public static boolean encryOption(String fileInputPath,String fileOutPath) throws Exception{

        File file = new File(fileInputPath);
        if(!file.exists()){
            throw new Exception("\u93c2\u56e6\u6b22\u6d93\u5d85\u74e8\u9366\ufffd\ufffd");
        }
        // Matches any path ending in txt after trimming and lowercasing, with or without a dot.
        if(fileInputPath.trim().toLowerCase().endsWith("txt")){
            long lenth = file.length();
            Logger.i("LENGTH:" + lenth);
            // Strict less-than: a 5119-byte file pads to 5120 ciphertext bytes, which the <= in
            // decryOption still routes to the whole-file path.
            if(lenth < FILE_SIZE){
                return encryTxtOption(fileInputPath, fileOutPath);
            }else{
                return encryOtherOption(fileInputPath, fileOutPath);
            }
        }else{
            return encryOtherOption(fileInputPath, fileOutPath);
        }
    }

    /**
     *
     * @param fileInputPath
     *            被加密文件路径
     * @param fileOutPath
     *            加密输出文件路径
     * @return true加密成功 false 加密失败
     */
    public  static boolean encryTxtOption(String fileInputPath,
                                           String fileOutPath){
        boolean isSuccess = true;
        BufferedInputStream bIn = null;
        BufferedOutputStream bOut = null;
        try {
            /**
             * 输入流输出流创建
             */
            bIn = new BufferedInputStream(new FileInputStream(new File(
                    fileInputPath)), 8192);
            bOut = new BufferedOutputStream(new FileOutputStream(new File(
                    fileOutPath)), 8192);



            IvParameterSpec ivp = new IvParameterSpec(iv);
            // KEY.getBytes() gives eight bytes here, so this key matches the one getKey derives
            // for the chunked path.
            Key key = new SecretKeySpec(KEY.getBytes(), ALG);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // The buffer is sized from available() and filled by one read, so the whole file is
            // held in memory and encrypted by a single doFinal.
            byte[] bBuffer = new byte[bIn.available()];
            //读出全部字节
            bIn.read(bBuffer);
            //设置为加密模式
            cipher.init(Cipher.ENCRYPT_MODE, key, ivp);

            //执行加密操作
            byte[] writeBuf = cipher.doFinal(bBuffer);
            bOut.write(writeBuf);

        } catch (Exception e) {
            // Any failure, such as an open, read or cipher error, is printed and turned into
            // false; an output file already opened may be left partly written.
            isSuccess = false;
            e.printStackTrace();
        } finally {
            if (bIn != null) {
                try {
                    bIn.close();
                } catch (IOException e) {
                }
            }
            // Closing bOut flushes the buffered ciphertext into fileOutPath.
            if (bOut != null) {
                try {
                    bOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    public static boolean encryOtherOption(String fileInputPath, String fileOutPath) {
        boolean sign = true;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte []bytes = new byte[1024];
            in = new BufferedInputStream(new FileInputStream(new File(fileInputPath)), 8192);
            out = new BufferedOutputStream(new FileOutputStream(new File(fileOutPath)) , 8192);
            byte[] barr;
            int len = -1;
            while((len = in.read(bytes)) != -1){
                // A fresh cipher per chunk makes each chunk its own padded message, which lets
                // decryOtherOption work chunk by chunk.
                Key k = getKey(KEY.getBytes(),ALG); //获取密钥
                Cipher c = Cipher.getInstance(ALG); //获取加密对象
                c.init(Cipher.ENCRYPT_MODE, k); //初始化密码器
                barr = c.doFinal(bytes, 0, len);  //加密数据
                // While input remains, only len bytes are kept. A full 1024-byte chunk yields 1032
                // bytes, and dropping the trailing padding block leaves ECB blocks that match the
                // plaintext one to one. The last chunk keeps its padding, so a 100-byte tail
                // writes 104 bytes.
                out.write(barr, 0, in.available() > 0 ? len : barr.length);  //写入到加密文件，最后一块连同填充整块写入
            }
        } catch (Exception e) {
            sign = false;
            e.printStackTrace();
        }finally{
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sign;
    }

    public static boolean decryOption(String fileInputPath,String fileOutPath) throws Exception{
        File file = new File(fileInputPath);
        if(!file.exists()){
            throw new Exception("\u93c2\u56e6\u6b22\u6d93\u5d85\u74e8\u9366\ufffd\ufffd");
        }
        // Routing looks at the encrypted file's name, so it must keep the txt suffix for
        // decryption to reuse the path chosen at encryption.
        if(fileInputPath.trim().toLowerCase().endsWith("txt")){
            long lenth = file.length();
            Logger.i("LENGTH:" + lenth);
            // Using <= admits ciphertext padded up to 5120 bytes. A 5120-byte plaintext took the
            // chunked path and grew to 4*1024 + 1032 = 5128 bytes, so it lands on the chunked side
            // here too.
            if(lenth <= FILE_SIZE){
                return decryTxtOption(fileInputPath,fileOutPath);
            }else{
                return decryOtherOption(fileInputPath, fileOutPath);
            }
        }else{
            return decryOtherOption(fileInputPath,fileOutPath);
        }
    }

    /**
     *
     * @param fileInputPath
     *            被解密文件路径
     * @param fileOutPath
     *            解密输出文件路径
     * @return true解密成功 false 解密失败
     */

    public static boolean decryTxtOption(String fileInputPath,
                                       String fileOutPath){
        boolean isSuccess = true;
        BufferedInputStream bIn = null;
        BufferedOutputStream bOut = null;
        try {
            /**
             * 输入流输出流创建
             */
            bIn = new BufferedInputStream(new FileInputStream(new File(
                    fileInputPath)), 8192);
            bOut = new BufferedOutputStream(new FileOutputStream(new File(
                    fileOutPath)), 8192);


            // Same IV and key as encryTxtOption; doFinal strips the PKCS5 padding and can throw on
            // a mismatch, which the catch turns into false.
            IvParameterSpec ivp = new IvParameterSpec(iv);
            Key key = new SecretKeySpec(KEY.getBytes(), ALG);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            //设置为解密模式
            cipher.init(Cipher.DECRYPT_MODE, key, ivp);
            //读出全部字节
            byte[] bBuffer = new byte[bIn.available()];
            bIn.read(bBuffer);
            //执行解密操作
            byte[] writeBuf = cipher.doFinal(bBuffer);
            bOut.write(writeBuf);

        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        } finally {
            if (bIn != null) {
                try {
                    bIn.close();
                } catch (IOException e) {
                }
            }
            if (bOut != null) {
                try {
                    bOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    public static boolean decryOtherOption(String fileInputPath, String fileOutPath) {
        boolean sign = true;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte []bytes = new byte[1024];
            int len = -1;
            in = new BufferedInputStream(new FileInputStream(new File(fileInputPath)), 8192);
            out = new BufferedOutputStream(new FileOutputStream(new File(fileOutPath)) , 8192);
            while((len = in.read(bytes)) != -1){
                Key k = getKey(KEY.getBytes(),ALG); //获取密钥
                // NoPadding fits because encryOtherOption writes chunks in multiples of 8 bytes;
                // the padding is stripped by hand below.
                Cipher c = Cipher.getInstance("DES/ECB/NoPadding"); //获取解密对象
                c.init(Cipher.DECRYPT_MODE, k); //初始化密码器
                // Decrypts the full 1024-byte buffer even when len is smaller. ECB blocks are
                // independent, so the first len bytes are still right, and the stale bytes after
                // them are never written.
                byte[] barr = c.doFinal(bytes);
                // On the last chunk the final plaintext byte holds the PKCS5 pad count, so a
                // 104-byte tail ending in 4 writes 100 bytes.
                out.write(barr, 0 , in.available() > 0 ? len : len - barr[len - 1]);  //最后一块去掉填充
            }
        } catch (Exception e) {
            sign = false;
            e.printStackTrace();
        }finally{
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sign;
    }

}
