/*
 * Encodes and decodes user names and phone numbers by shifting character codes, and builds a QR
 * bitmap from an id plus a digit-sum check value. Instance methods leave their results in fields
 * read back through getters, so each encode or decode call must come before its getter. They share
 * scratch buffers and the field counter i, so calls must not overlap on one instance. qrcode_gen
 * combines the static decoding_phone and checksum.
 */
package com.ralvator.master.grandhouse;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class Model {
    String example;
    int uascii1,usum_val,uascii2;
    char uchar1,uchar2;
    String ufirstLetter;
    String encoded_name_result,encoded_phone_result;
    StringBuffer final_result,temp,temp2;
    int i;
    SharedPreferences pref;
    String decode_name,pub="! # !#",valid_qrcode;
    Bitmap qrcode_bit;

    RegisterAPI api;
    Point point;
    Display display;
    WindowManager manager;
    int smallerDimension;
    static final String domino_urls="http://www.shop.example/domino_new/php/";
    static final String domino_url="http://api.example/liveApp/insert_items/";
    static final String domino_url_rets="/http://192.168.1.59/";
    /**
     * Upper-cases the first three characters, doubles them to six, adds the code of the matching
     * pub character to each, then appends the rest unchanged. Inputs shorter than three characters
     * give a shorter prefix.
     */
    void encoding_name(String username) {
        final_result = new StringBuffer();
        temp = new StringBuffer();
        temp2 = new StringBuffer();
        final_result.setLength(0);
        for(i=0; i < username.length(); i++) {

            if(i==0||i==1||i==2) {
                String name_up=String.valueOf(username.charAt(i));
                temp.append(name_up.toUpperCase());
            }
            else {
                temp2.append(String.valueOf(username.charAt(i)));
            }
        }
        String comp_value=temp.toString()+temp.toString();
        String balnce_name=temp2.toString();
        for(i=0; i < comp_value.length(); i++) {
            uascii1 = comp_value.charAt(i);
            uascii2 = pub.charAt(i);
            usum_val = uascii1 + uascii2;

            char encvalue = (char) (usum_val);

            final_result.append(String.valueOf(encvalue));
        }
        final_result.append(balnce_name);
        encoded_name_result = final_result.toString();
    }

    String getEncoded_name_result() {
        return encoded_name_result;
    }

    /**
     * Needs at least ten characters, or charAt throws. Each output character is the code of
     * character i plus that of character i+1, minus 28; the tenth uses 'M' as its neighbour. For
     * example, '1'(49) followed by '2'(50) gives 71, 'G'.
     */
    void encoding_phone(String usermobile) {
        final_result = new StringBuffer();
        temp = new StringBuffer();
        temp2= new StringBuffer();
        ufirstLetter=String.valueOf(usermobile.charAt(1));
        final_result.setLength(0);
        temp.setLength(0);
        temp2.setLength(0);
        for(i=0; i <= 9; i++) {
            uchar1 = usermobile.charAt(i);
            uascii1 = uchar1;
            if(i==9) {
                uchar2 ='M';
                uascii2 = uchar2;
            }else {
                uchar2 = usermobile.charAt(i+1);
                uascii2 = uchar2;
            }


            usum_val = uascii1 + uascii2;
            usum_val = usum_val-28;

            char encvalue = (char) (usum_val);
            final_result.append(String.valueOf(encvalue));
        }
        encoded_phone_result = final_result.toString();
    }

    String getEncoded_phone_result() {
        return encoded_phone_result;
    }

    /**
     * Undoes encoding_name for the first three positions by subtracting pub codes, skips the
     * duplicate copy at positions 3–5, and upper-cases the remainder, so the result is all upper
     * case.
     */
    void decode_name_func(String testvalue){
        final_result = new StringBuffer();
        temp = new StringBuffer();
        temp2 = new StringBuffer();
        final_result.setLength(0);

        String aname=testvalue;
        for(i=0; i < aname.length(); i++) {

            if(i==0||i==1||i==2) {
                uascii1 = aname.charAt(i);
                uascii2 = pub.charAt(i);
                int sum = uascii1 - uascii2;
                char k = (char) sum;
                temp.append(k);
            }
            else if(i==3 || i==4|| i==5) {
                String.valueOf(aname.charAt(i));
            }
            else {
                String cn=String.valueOf(aname.charAt(i));
                temp2.append(cn.toUpperCase());
            }

        }

        decode_name = temp.toString()+temp2.toString();
    }

    public String getDecode_name() {
        return decode_name;
    }

    /**
     * Builds "ZZ" + id + check digit, where the digit comes from "50" plus the decoded id. The
     * bitmap is 540 px; on WriterException qrcode_bit keeps its previous value.
     */
    void qrcode_gen(String u_id_in){

        String deco_num=decoding_phone(u_id_in);
        int user_iid=checksum("50"+deco_num);
        String fva="ZZ"+u_id_in+user_iid;
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(fva,null,"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),540);
        try {
            qrcode_bit = qrCodeEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
    public  Bitmap getQrcode_bit() {
        return qrcode_bit;
    }
    /**
     * Sums the digits and repeats until one digit remains, e.g. "50987" → 29 → 11 → 2. Any
     * non-digit character throws NumberFormatException.
     */
    public static int checksum(String mobile){
        int num=0;
        for (int j = 0; j < mobile.length(); j++) {

            num += Integer.parseInt("" + mobile.charAt(j));
        }
        if(String.valueOf(num).length()>1) {
            num=checksum(""+num);
        }
        return num;
    }
    /**
     * Reverses encoding_phone from the end backwards and never decodes the first two characters.
     * The last code gives c − 'M' + 28, e.g. 'c'(99) → 50, '2'. Each earlier code subtracts the
     * neighbour just decoded and adds 28. Characters are appended in reverse, so the buffer is
     * flipped at the end.
     */
    public static String decoding_phone(String usermobile) {
        int usum_val=0;
        StringBuffer final_result=new StringBuffer();
        for(int i=usermobile.length()-1; i >= 2; i--) {
            char uchar1 = usermobile.charAt(i);
            int uascii1 = uchar1;
            if(i==usermobile.length()-1) {
                usum_val = uascii1-'M'+28;
            }else {
                usum_val = uascii1-usum_val+28;
            }
            char encvalue = (char) (usum_val);
            final_result.append(String.valueOf(encvalue));
        }
        return final_result.reverse().toString();
    }
    public String getValid_qrcode() {
        return valid_qrcode;
    }
}
