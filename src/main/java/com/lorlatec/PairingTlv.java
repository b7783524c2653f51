/*
 * Reads and writes TLV8 pairing messages: a type byte, a length byte and up to 255 value bytes per
 * item. Longer values are split into 255-byte fragments and rejoined on decode. message() puts the
 * state field (type 6) first, and state() checks that field and turns a peer error field (type 7)
 * into an IOException. need() fetches a required field with an optional exact length.
 */
package com.lorlatec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** TLV8: consecutive fragments are merged only after exactly 255-byte fragments. */
public final class PairingTlv {
    public static Map<Integer,byte[]> decode(byte[] data)throws IOException{
        if(data.length>8192)throw new IOException("Pairing TLV size limit");
        Map<Integer,ByteArrayOutputStream> fields=new HashMap<>();
        int o=0,lastType=-1,lastLen=-1,count=0;
        while(o<data.length){
            // Each loop reads one item header; more than 128 items, or a lone type byte with no
            // length, is rejected.
            if(o+2>data.length||++count>128)throw new IOException("Pairing TLV structure");
            int t=data[o++]&255,len=data[o++]&255;
            if(len>data.length-o)throw new IOException("Truncated pairing TLV");
            // A repeated type is allowed only right after a 255-byte item of the same type. For
            // example, type 5 with 255 bytes then type 5 with 10 bytes merges into 265 bytes,
            // while type 5 with 10 bytes then type 5 again, or a type that comes back after
            // another type, is rejected.
            if(fields.containsKey(t)&&(lastType!=t||lastLen!=255))throw new IOException("Duplicate pairing field");
            ByteArrayOutputStream v=fields.get(t);
            if(v==null){v=new ByteArrayOutputStream();fields.put(t,v);}
            v.write(data,o,len);o+=len;lastType=t;lastLen=len;
        }
        Map<Integer,byte[]> result=new HashMap<>();
        for(Map.Entry<Integer,ByteArrayOutputStream> e:fields.entrySet())result.put(e.getKey(),e.getValue().toByteArray());
        return result;
    }

    /**
     * Splits the value into 255-byte chunks, so 300 bytes become items of 255 and 45. An empty
     * value gives one item with length zero.
     */
    public static byte[] field(int type,byte[] value)throws IOException{
        if(value.length>4096)throw new IOException("Pairing field size limit");
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        if(value.length==0){out.write(type);out.write(0);}
        for(int o=0;o<value.length;){
            int chunk=Math.min(255,value.length-o);
            out.write(type);out.write(chunk);out.write(value,o,chunk);o+=chunk;
        }
        return out.toByteArray();
    }

    public static byte[] message(int state,byte[]... fields)throws IOException{
        ByteArrayOutputStream m=new ByteArrayOutputStream();
        m.write(field(6,new byte[]{(byte)state}));
        for(byte[] field:fields)m.write(field);
        return m.toByteArray();
    }

    /**
     * A negative length skips the length check and only requires the field to be present.
     */
    public static byte[] need(Map<Integer,byte[]> tlv,int type,int length)throws IOException{
        byte[] v=tlv.get(type);
        if(v==null||(length>=0&&v.length!=length))throw new IOException("Missing/invalid pairing field "+type);
        return v;
    }
    /**
     * The state byte is checked before any error field, so a reply with the wrong state fails as
     * unexpected state even if it also carries an error.
     */
    public static Map<Integer,byte[]> state(byte[] response,int expected)throws IOException{
        Map<Integer,byte[]> tlv=decode(response);
        if((need(tlv,6,1)[0]&255)!=expected)throw new IOException("Unexpected pairing state; expected "+expected);
        if(tlv.containsKey(7)){
            byte[] error=need(tlv,7,1);
            throw new IOException("Peer pairing error="+(error[0]&255)+" at M"+expected);
        }
        return tlv;
    }
}
