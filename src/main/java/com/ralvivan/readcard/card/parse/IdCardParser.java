/*
 * Frames outgoing reader commands, checks and cuts the replies, and builds an IdentityCard from a
 * fixed-layout block of UTF-16LE text. Outgoing data gets a two-byte total-length prefix that
 * counts itself, and replies are validated and trimmed with the same two bytes before parseCcid or
 * extractAesKey pull fields out of them. decodeChunks rebuilds a payload spread over 65-byte
 * blocks. Separately, parseCard reads the byte at offset 248 and hands the buffer to one of three
 * layouts, each reading fields at fixed offsets. Every method is static and keeps no state between
 * calls.
 */
package com.ralvivan.readcard.card.parse;

import android.graphics.Bitmap;

import cn.com.ralvivan.model.IdentityCard;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The final keyword on each public array fixes only which array the field refers to; any code
 * holding it can still change its elements, and every later caller then sees the change.
 */
public final class IdCardParser {
    /**
     * Three rows; the first is byte for byte selectFileCommand, and the last is five bytes long
     * with nothing after them, unlike the seven-byte rows before it.
     */
    public static final byte[][] selectAppCommands = new byte[][]
            {
                    {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},  // 选择根文件
                    {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, (byte) 0xE2},
                    {(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x0A}, //读取二进制文件。
            };
    /**
     * Four rows that start with the selectFileCommand bytes and end with a five-byte row; the
     * three seven-byte rows differ from each other only in their last two bytes.
     */
    public static final byte[][] readBlockCommands = new byte[][]
            {
                    {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},  // 选择根文件
                    {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x7F, 0x20},
                    {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x6F, 0x07},
                    {(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x09}, // 从二进制文件中读取指定长度的数据块
            };
    /**
     * Five rows; it starts with the selectFileCommand bytes, and its last two rows equal the last
     * two rows of readBlockCommands, with an extra five-byte row placed after the second row.
     */
    public static final byte[][] readChunkCommands = new byte[][]
            {
                    {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},  // 选择根文件
                    {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x7F, (byte) 0xF0},
                    {(byte) 0xA0, (byte) 0xC0, 0x00, 0x00, 0x16}, // 发送取数据命令。
                    {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x6F, 0x07},
                    {(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x09}, // 从二进制文件中读取指定长度的数据块
            };
    /**
     * The same seven bytes as the first row of selectAppCommands, readBlockCommands and
     * readChunkCommands; 0x2 and 0x02 are the same value.
     */
    public static final byte[] selectFileCommand = new byte[]{(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x2, 0x3F, 0x00};
    /**
     * The first two bytes, 0x12 then 0x00, equal the array's own length of 18, a count that
     * includes those two bytes, just as wrapWithLength and buildRequest compute it with length +
     * 2; the next five bytes are the head that buildRequest places after that prefix.
     */
    public static final byte[] getInfoCommand = new byte[]
            {
                    0x12, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x0B, 0x06, 0x00, (byte) 0xFF, (byte) 0xF2, 0x00, 0x00, 0x00, 0x00, 0x00,
            };
    /**
     * Laid out like getInfoCommand: the first byte 0x0E matches the array's 14 bytes, followed by
     * 0x00 and the same five-byte head.
     */
    public static final byte[] getStatusCommand = new byte[]
            {
                    0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x05, 0x08, 0x00, (byte) 0xFF, 0x00, 0x00,
            };
    /**
     * Four ten-byte rows that share their first six bytes, differ only in bytes 6 to 8, and all
     * end in 0xFA.
     */
    public static final byte[][] readPhotoCommands = new byte[][]
            {
                    {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x11, 0x40, 0x01, (byte) 0xFA},
                    {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x12, 0x00, 0x01, (byte) 0xFA},
                    {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x13, 0x00, 0x04, (byte) 0xFA},
                    {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x21, 0x00, 0x04, (byte) 0xFA},
            };
    /**
     * Each row is the first seven bytes of the row at the same position in readPhotoCommands,
     * stopping just after the byte where those rows first differ.
     */
    public static final byte[][] readPhotoPrefixes = new byte[][]
            {
                    {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x11,},
                    {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x12,},
                    {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x13,},
                    {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x21,},
            };

    /**
     * Four sizes, the same count as the rows of readPhotoCommands and readPhotoPrefixes; together
     * they add up to 2624.
     */
    public static final int[] photoChunkSizes = new int[]{320, 256, 1024, 1024};

    // 读卡命令
    public static final byte[] readFileCommand = new byte[]{(byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x50};
    // 选择应用
    public static final byte[] selectAppOneCommand = new byte[]
            {0x0C, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x02, 0x00, 0x09, 0x00, (byte) 0xFF,};
    // 选择应用
    public static final byte[] selectAppTwoCommand = new byte[]
            {0x0C, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x02, 0x00, 0x0A, 0x00, (byte) 0xFF,};

    /**
     * Each array from here to readIssueCommand carries its own total length in its first byte: 14
     * here and 13 for readPhotoFileCommand. That byte is followed by 0x00 and the five-byte head
     * used by buildRequest. selectAppOneCommand and selectAppTwoCommand above follow the same
     * rule, with 12.
     */
    public static final byte[] readCardInfoCommand = new byte[]
            {0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x05, 0x0C, 0x00, (byte) 0xFF, 0x00, 0x00,};
    public static final byte[] readAddressCommand = new byte[]
            {0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x05, 0x00, 0x03, 0x00, (byte) 0xFF, 0x00, 0x00,};
    /**
     * Identical to readAddressCommand except at byte index 12, which is 0x01 here instead of 0x00.
     */
    public static final byte[] readAddressPageCommand = new byte[]
            {0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x05, 0x00, 0x03, 0x00, (byte) 0xFF, 0x01, 0x00,};
    public static final byte[] readPhotoFileCommand = new byte[]
            {0x0D, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, 0x41, 0x45,};
    public static final byte[] readAuthCommand = new byte[]
            {0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x05, 0x00, 0x00, 0x00, (byte) 0x90, 0x00, 0x00,};
    public static final byte[] readIssueCommand = new byte[]
            {0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x02, 0x00, 0x0B, 0x00, (byte) 0xFF, 0x00, 0x00,};

    // APDU数据帧 A 包头
    public static final byte[] apduFrameA = new byte[]{
            (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22,
    };
    // APDU数据帧 B 包头
    public static final byte[] apduFrameB = new byte[]{
            (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x02, 0x21,
    };
    // APDU数据帧 C 包头
    public static final byte[] apduFrameC = new byte[]{
            (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x10, 0x23,
    };
    // APDU数据帧 D 包头
    public static final byte[] apduFrameD = new byte[]{
            (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x10, (byte) 0xFF, (byte) 0xEC,
    };

    // 帮助构建请求报文。
    public static byte[] buildRequest(byte[] simdata) {
        // The head goes between the outer length prefix and the inner length. The same five bytes
        // follow the length prefix in each self-length command array above, and they open each
        // apduFrame header.
        byte[] head = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
        byte[] datasuffix = {0};
        // Wraps the caller's bytes as 06 00 FF, then simdata, then 00, so n input bytes become a
        // body of n + 4.
        simdata = ByteUtils.concat(ByteUtils.concat(new byte[]{0x06, 0, (byte) 0xFF}, simdata), datasuffix);
        // 数据长度
        byte[] datalength = ByteUtils.encodeLength(simdata.length);
        // [数据长度 数据]
        byte[] apdu = ByteUtils.concat(datalength, simdata);
        // 交换长度的两个字节
        apdu[0] = datalength[1];
        // Together with the line above, this writes the two length bytes in the opposite order
        // from the one encodeLength returned, so the inner length and the outer prefix added below
        // use reverse byte orders. Reading from datalength rather than apdu keeps both original
        // bytes available during the swap.
        apdu[1] = datalength[0];
        // [head [长度 数据]]
        apdu = ByteUtils.concat(head, apdu);
        // 前面加上整个报文的长度
        byte[] usbhead = ByteUtils.encodeLength(apdu.length + 2);
        // The + 2 makes the prefix count its own two bytes. For a 2-byte simdata: the body is 6
        // bytes, the inner length plus body is 8, adding the head gives 13, so the prefix holds
        // 15, which is the length of the returned array.
        byte[] datas = ByteUtils.concat(usbhead, apdu);
        String logmsg = "请求:" + ByteUtils.toHex(datas);
        return datas;
    }

    /**
     * True only for a reply of exactly three bytes that reads FF FF FF or 03 00 F0. Null, any
     * other length, or other bytes give false, so a longer reply that merely starts with these
     * bytes does not count as an error.
     */
    public static boolean isErrorResponse(byte[] data) {
        boolean bret = false;
        if (data != null && data.length == 3 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFF && data[2] == (byte) 0xFF) {
            bret = true;
        } else if (data != null && data.length == 3 && data[0] == (byte) 0x03 && data[1] == (byte) 0x00 && data[2] == (byte) 0xF0) {
            bret = true;
        }
        return bret;
    }


    // 解析反馈报文取得CCID
    public static String parseCcid(byte[] data) {
        // Needs at least the two length bytes and two trailing bytes; anything shorter, or null,
        // yields an empty string rather than an exception.
        if (data == null || data.length < 4) {
            return "";
        }
        byte[] data_length = new byte[]{data[0], data[1]};
        int total_length = ByteUtils.decodeLength(data_length);
        // The decoded length must leave room for the two trailing bytes and must fit inside the
        // array. Bytes past that length are ignored, so a padded buffer still parses.
        if (total_length < 4 || total_length > data.length) {
            return "";
        }

        // Takes everything between the two-byte prefix and the last two bytes covered by the
        // decoded length. With a decoded length of 4 this range is empty, and the result is an
        // empty string even when the status matches.
        byte[] bccid = Arrays.copyOfRange(data, 2, total_length - 2);

        String debugLine = "bccid:" + ByteUtils.toHex(bccid);
        // 90 00
        String strCCID = "";
        // Only a reply whose last two bytes within the decoded length are 90 00 produces a value;
        // any other pair leaves the empty string.
        if (data[total_length - 2] == (byte) 0x90 && data[total_length - 1] == (byte) 0x00) {

            for (int i = 0; i < bccid.length; i++) {
                // Each byte is printed as two uppercase hex digits and the two digits are swapped,
                // so bytes 0x21 0x43 give "1234", and 0xF1 gives "1F".
                String temp = String.format("%02X", bccid[i]);
                String retemp1 = temp.substring(0, 1);
                String retemp2 = temp.substring(1, 2);
                strCCID += retemp2;
                strCCID += retemp1;
            }
        }
        String strCCIDLog = "strCCID:" + strCCID;
        return strCCID;
    }

    /**
     * True only when the decoded prefix equals the array length exactly. A buffer with trailing
     * bytes fails here even though trimToLength would accept it. Null or one-byte input also
     * fails.
     */
    public static boolean isValidFrame(byte[] bs) {
        if (bs != null && bs.length >= 2 && getDataLength(bs) == bs.length) {
            return true;
        }
        return false;

    }

    /**
     * 取得数据的长度
     *
     * @param datas 数据
     */
    public static int getDataLength(byte[] datas) {
        // Returns 0 for null or for fewer than two bytes, which a caller cannot tell apart from a
        // prefix that decodes to zero.
        int length = 0;
        if (datas != null && datas.length >= 2) {
            byte[] data_length = new byte[]{datas[0], datas[1]};
            length = ByteUtils.decodeLength(data_length);
        }
        return length;
    }

    // 取得真实接收到的数据。
    public static byte[] trimToLength(byte[] datas) {
        byte[] data = null;
        if (datas != null && datas.length >= 2) {
            byte[] data_length = new byte[]{datas[0], datas[1]};
            int total_length = ByteUtils.decodeLength(data_length);
            // Accepts any decoded length up to the buffer size, including 0, which yields an empty
            // array; a length larger than the buffer leaves null. Example: a 10-byte buffer whose
            // prefix decodes to 7 returns its first 7 bytes, prefix included.
            if (total_length >= 0 && total_length <= datas.length) {
                data = new byte[total_length];
                System.arraycopy(datas, 0, data, 0, total_length);
            }
        }
        return data;
    }

    /**
     * 取得AESKey
     *
     * @param datas 反馈的原始数据
     */
    public static byte[] extractAesKey(byte[] datas) {
        byte[] aeskey = null;
        if (datas == null || datas.length < 8) {
            return null;
        }
        // Bytes 0 to 3 are skipped. Bytes 4 to 7 hold the key length as decoded by decodeInt, and
        // the key itself starts at byte 8.
        byte[] byte_rveLength = new byte[]{datas[4], datas[5], datas[6], datas[7]};
        int data_length = ByteUtils.decodeInt(byte_rveLength);
        // The length must be positive and fit in what follows byte 8, otherwise null is returned.
        // Example: a 24-byte reply whose bytes 4 to 7 decode to 16 gives bytes 8 to 23; if they
        // decode to 17, the result is null.
        if (data_length > 0 && data_length <= datas.length - 8) {
            aeskey = new byte[data_length];
            System.arraycopy(datas, 8, aeskey, 0, data_length);
        }
        return aeskey;

    }

    // 在数据前加上整个报文的长度。
    public static byte[] wrapWithLength(byte bs[]) {
        if (bs == null)
            return null;

        // The + 2 counts the prefix itself, as in buildRequest, so a 12-byte input gets a prefix
        // holding 14.
        byte byteLength[] = ByteUtils.encodeLength(bs.length + 2);

        FileAssembler.Builder builderSend = FileAssembler.builder();

        // The prefix is appended first, then the data, in that order.
        builderSend.append(byteLength).append(bs);

        return builderSend.build();
    }


    /**
     * Rebuilds a payload carried in 65-byte blocks. The first block drops byte 0 and the two
     * length bytes; each later block drops only its first byte. The payload length comes from
     * bytes 1 and 2, and the copied part is that length minus 2. If a run of five 0xAA, 0xBB or
     * 0xCC bytes appears after the blocks, the block count is recalculated up to that run, and
     * everything from the run to the end is appended unchanged. The input needs at least three
     * bytes, or the first reads throw.
     */
    public static byte[] decodeChunks(byte[] chunk_data) {


        // 计算数据长度
        ByteBuffer cardBuffer = ByteBuffer.allocate(2);
        cardBuffer.order(ByteOrder.LITTLE_ENDIAN); //默认是BIG_ENDIAN
        // Byte 1 is put in first, so under little-endian order it becomes the low byte; bytes 0x64
        // 0x00 give 100.
        cardBuffer.put(chunk_data[1]);
        cardBuffer.put(chunk_data[2]);
        // getShort is signed, so a byte 2 of 0x80 or more gives a negative length; real_length
        // below clamps that to an empty copy.
        int card_length = cardBuffer.getShort(0);
        // 根据数据长度计算chunk块数量
        int data_divide_chunk_by_65 = card_length / 65;
        // Rounds the block count up: 100 gives 2, 130 gives exactly 2, and 131 gives 3.
        if (card_length % 65 > 0) {
            data_divide_chunk_by_65++;
        }
        // The marker search starts one byte per block plus the payload plus one into the data; for
        // a length of 100 that is 2 + 100 + 1 = 103.
        int xor_index_result = data_divide_chunk_by_65 + card_length + 1;
        // 查找连续5个 0xAA、0xBB 或 0xCC 的后缀位置
        int iSuffix = 0;

        // Stops at the first run of five equal marker bytes. The x + 5 check keeps the reads
        // inside the array, and iSuffix stays 0 when no run is found.
        for (int x = xor_index_result; x < chunk_data.length; x++)
            if (x + 5 <= chunk_data.length) {
                if (chunk_data[x] == (byte) 0xAA && chunk_data[x + 1] == (byte) 0xAA && chunk_data[x + 2] == (byte) 0xAA && chunk_data[x + 3] == (byte) 0xAA && chunk_data[x + 4] == (byte) 0xAA) {
                    iSuffix = x;
                    break;
                }
                if (chunk_data[x] == (byte) 0xBB && chunk_data[x + 1] == (byte) 0xBB && chunk_data[x + 2] == (byte) 0xBB && chunk_data[x + 3] == (byte) 0xBB && chunk_data[x + 4] == (byte) 0xBB) {
                    iSuffix = x;
                    break;
                }
                if (chunk_data[x] == (byte) 0xCC && chunk_data[x + 1] == (byte) 0xCC && chunk_data[x + 2] == (byte) 0xCC && chunk_data[x + 3] == (byte) 0xCC && chunk_data[x + 4] == (byte) 0xCC) {
                    iSuffix = x;
                    break;
                }
            }

        // With a run at index 200 the count becomes 4, since 200 / 65 is 3 with remainder 5; that
        // count limits the copy loop below.
        if (iSuffix != 0) {
            data_divide_chunk_by_65 = iSuffix / 65;
            if (iSuffix % 65 > 0) {
                data_divide_chunk_by_65++;
            }
        }

        // Copying starts after byte 0 and the two length bytes.
        int index = 3;
        int count;
        // Two fewer bytes than the decoded length; a length of 0, 1 or a negative value gives an
        // empty array.
        int real_length = Math.max(card_length - 2, 0);
        byte[] result = new byte[real_length];
        int result_index = 0;

        for (int x = 0; x < data_divide_chunk_by_65; x++) {
            // The first block holds 62 payload bytes because the three header bytes take part of
            // its 65; later blocks hold 64.
            if (x == 0) {
                count = 62;
            } else {
                count = 64;
            }
            for (int y = 0; y < count; y++) {
                // Stops a block early once the result is full or the input runs out; unfilled
                // result slots stay zero. Example for length 100: block 0 copies indices 3 to 64,
                // index 65 is skipped, and block 1 copies 66 to 101, filling all 98 bytes.
                if (result_index == real_length || index >= chunk_data.length) {
                    break;
                }
                result[result_index] = chunk_data[index];
                result_index++;
                index++;
            }
            // Skips the leading byte of the next 65-byte block.
            index++;
        }


        // 拼接后缀之后的数据
        if (iSuffix != 0 && iSuffix + data_divide_chunk_by_65 < chunk_data.length) {
            // The appended tail starts at the marker run itself, so those five bytes are part of
            // the appended data.
            byte[] photo_data = Arrays.copyOfRange(chunk_data, iSuffix, chunk_data.length);
            result = ByteUtils.concat(result, photo_data);
        }

        return result;
    }

    /**
     * The byte at headpos + 248 is the first byte of the type field that parseEnglishCard and
     * parseForeignerCard decode from offset 248; for an ASCII letter stored as UTF-16LE, that
     * first byte holds the letter. 'I' and 'J' pick their layouts, and every other value,
     * including 0, falls to the resident layout. datas must hold at least headpos + 250 bytes for
     * the 'I' and 'J' layouts, or array access throws.
     */
    public static IdentityCard parseCard(byte[] datas, int headpos) {


        byte cardtype = datas[headpos + 248];

        if (cardtype == 'I') {
            return parseEnglishCard(datas, headpos);
        } else if (cardtype == 'J') {
            return parseForeignerCard(datas, headpos);
        } else {
            return parseResidentCard(datas, headpos);
        }
    }

    // 取得英文的信息
    private static IdentityCard parseEnglishCard(byte[] datas, int startpos) {

        // Fields sit at fixed offsets from startpos, each decoded as UTF-16LE and trimmed: English
        // name 0 to 119, gender 120, number 122, ethnic code 152, name 158, start date 188, end
        // date 204, birth date 220, version 236, issuer 240 and type 248. Unlike the resident
        // layout, the name is not at offset 0, and the birth date comes after the validity dates.
        String res = "";
        String str;
        IdentityCard card = new IdentityCard();

        // 英文名称 长度 0x0078 120
        byte[] enname = new byte[0x78];
        for (int x = 0; x < enname.length; x++) {
            enname[x] = datas[startpos + x];
        }
        str = ByteUtils.toHex(enname);
        try {
            // There is no cut at the first NUL here. trim removes leading and trailing characters
            // up to U+0020, which includes NUL padding, but a NUL inside the text stays.
            res = new String(enname, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.enname =  res.trim();
        // 性别 0x02 2
        byte[] sex = new byte[0x02];
        for (int x = 0; x < sex.length; x++) {
            // Two bytes make one UTF-16LE character, so bytes 0x31 0x00 read as "1" and give 男
            // below.
            sex[x] = datas[startpos + 0x78 + x];
        }
        str = ByteUtils.toHex(sex);
        res = "";
        try {
            res = new String(sex, "UTF-16LE");
            // Only 1 maps to 男; every other number maps to 女. Text that does not parse falls
            // back to the raw bytes in hex.
            res = Integer.parseInt(res) == 1 ? "男" : "女";
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (NumberFormatException e1) {
            res = ByteUtils.toHex(sex);
        }
        card.gender =  res.trim();

        // 证件号码 长度 0x001E 30
        byte[] code = new byte[0x1E];
        for (int x = 0; x < code.length; x++) {
            code[x] = datas[startpos + 0x7A + x];
        }
        str = ByteUtils.toHex(code);
        res = "";
        try {
            res = new String(code, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.number =  res.trim();

        // 民族 0x0006 6
        byte[] folk = new byte[0x06];
        for (int x = 0; x < folk.length; x++) {
            folk[x] = datas[startpos + 0x98 + x];
        }
        str = ByteUtils.toHex(folk);
        res = "";
        try {
            res = new String(folk, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // Keeps the trimmed code text and appends a slash, so the stored value reads as code,
        // slash, then whatever lookup returns.
        card.ethnic =  res.trim() + "/";
        // Called on every parse, immediately before lookup.
        EthnicTable.init();
        // The key is the untrimmed three-character text in lower case, not the trimmed text stored
        // before the slash, so any padding in those six bytes becomes part of the key.
        card.ethnic +=EthnicTable.lookup(res.toLowerCase());
        // 姓名 长度 0x001E 30
        byte[] name = new byte[0x1E];
        for (int x = 0; x < name.length; x++) {
            name[x] = datas[startpos + 0x9E + x];
        }
        str = ByteUtils.toHex(name);
        res = "";
        try {
            res = new String(name, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.name =  res.trim();
        // 有效期起始日 长度 0x0010 16
        byte[] datestart = new byte[0x10];
        for (int x = 0; x < datestart.length; x++) {
            datestart[x] = datas[startpos + 0xBC + x];
        }
        str = ByteUtils.toHex(datestart);
        res = "";
        try {
            res = new String(datestart, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.startDate =  res.trim();
        // 有效期截止日 长度 0x0010 16
        byte[] dateend = new byte[0x10];
        for (int x = 0; x < dateend.length; x++) {
            dateend[x] = datas[startpos + 0xCC + x];
        }
        str = ByteUtils.toHex(dateend);
        res = "";
        try {
            res = new String(dateend, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.endDate =  res.trim();

        // 出生日期 长度 0x0010 16
        byte[] birth = new byte[0x10];
        for (int x = 0; x < birth.length; x++) {
            birth[x] = datas[startpos + 0xDC + x];
        }
        str = ByteUtils.toHex(birth);
        res = "";
        try {
            res = new String(birth, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.birthday =  res.trim();

        // 证卡版本 长度 0x0004 4
        byte[] cardver = new byte[0x04];
        for (int x = 0; x < cardver.length; x++) {
            cardver[x] = datas[startpos + 0xEC + x];
        }
        str = ByteUtils.toHex(cardver);
        res = "";
        try {
            res = new String(cardver, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.version =  res.trim();

        // 签发机关 长度 0x0008 8
        byte[] policy = new byte[0x08];
        for (int x = 0; x < policy.length; x++) {
            policy[x] = datas[startpos + 0xF0 + x];
        }
        str = ByteUtils.toHex(policy);
        res = "";
        try {
            res = new String(policy, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.signedBy =  res.trim();

        // 证件类型 长度 0x0002 2
        byte[] type = new byte[0x02];
        for (int x = 0; x < type.length; x++) {
            // These are the same two bytes parseCard inspected, so the first byte is 'I' whenever
            // this method is reached through parseCard.
            type[x] = datas[startpos + 0xF8 + x];
        }
        str = ByteUtils.toHex(type);
        res = "";
        try {
            res = new String(type, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.type =  res.trim();

        return card;
    }

    // 取得二代证信息
    private static IdentityCard parseResidentCard(byte[] datas, int startpos) {

        // Resident layout, with offsets from startpos: name 0 to 29, gender 30, ethnic code 32,
        // birth date 36, address 52 to 121, number 122 to 157, issuer 158, start date 188 and end
        // date 204 to 219. Bytes past 219 are not read. enname and type have no field here and are
        // set to empty strings at the end.
        String res = "";
        String str;
        IdentityCard card = new IdentityCard();

        // 提取姓名
        byte[] name = new byte[0x1E];
        for (int x = 0; x < name.length; x++) {
            name[x] = datas[x + startpos];
        }
        str = ByteUtils.toHex(name);
        try {
            // 截掉第一个 \0 之后的内容
            res = new String(name, "UTF-16LE");
            // A NUL at index 0 is left alone, since indexOf must return more than 0; the trim
            // below then drops it along with any other leading or trailing characters up to
            // U+0020.
            if (res.indexOf("\0") > 0) {
                res = res.substring(0, res.indexOf("\0"));
            }

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.name = (res.trim());

        // 提取性别
        byte[] sex = new byte[0x02];
        for (int x = 0; x < sex.length; x++) {
            sex[x] = datas[x + 30 + startpos];
        }
        str = ByteUtils.toHex(sex);
        try {
            // The accepted values are 0, 1 and 2. Any other number, text that does not parse, or
            // any other exception shows the raw two bytes in hex. Bytes 0x32 0x00 read as "2" and
            // give 女.
            switch (Integer.parseInt(new String(sex, "UTF-16LE"))) {
                case 0:
                    res = "未知";
                    break;
                case 1:
                    res = "男";
                    break;
                case 2:
                    res = "女";
                    break;
                default:
                    res = ByteUtils.toHex(sex);
                    break;
            }
        } catch (UnsupportedEncodingException e1) {
            res = ByteUtils.toHex(sex);
            e1.printStackTrace();
        } catch (Exception e1) {
            res = ByteUtils.toHex(sex);
            e1.printStackTrace();
        }
        card.gender = (res.trim());


        // 提取民族
        byte[] folk = new byte[0x04];
        for (int x = 0; x < folk.length; x++) {
            // Four bytes form a two-character code as text.
            folk[x] = datas[x + 32 + startpos];
        }
        str = ByteUtils.toHex(folk);
        try {
            // A leading zero is fine for parseInt: the text "01" gives 1 and 汉. Codes with no
            // case, such as 0, 57, 58 or 99, leave res empty.
            switch (Integer.parseInt(new String(folk,"UTF-16LE"))){
                case 1:res = "汉";break;
                case 2:res = "蒙古";break;
                case 3:res = "回";break;
                case 4:res = "藏";break;
                case 5:res = "维吾尔";break;
                case 6:res = "苗";break;
                case 7:res = "彝";break;
                case 8:res = "壮";break;
                case 9:res = "布依";break;
                case 10:res = "朝鲜";break;
                case 11:res = "满";break;
                case 12:res = "侗";break;
                case 13:res = "瑶";break;
                case 14:res = "白";break;
                case 15:res = "土家";break;
                case 16:res = "哈尼";break;
                case 17:res = "哈萨克";break;
                case 18:res = "傣";break;
                case 19:res = "黎";break;
                case 20:res = "傈僳";break;
                case 21:res = "佤";break;
                case 22:res = "畲";break;
                case 23:res = "高山";break;
                case 24:res = "拉祜";break;
                case 25:res = "水";break;
                case 26:res = "东乡";break;
                case 27:res = "纳西";break;
                case 28:res = "景颇";break;
                case 29:res = "柯尔克孜";break;
                case 30:res = "土";break;
                case 31:res = "达斡尔";break;
                case 32:res = "仫佬";break;
                case 33:res = "羌";break;
                case 34:res = "布朗";break;
                case 35:res = "撒拉";break;
                case 36:res = "毛南";break;
                case 37:res = "仡佬";break;
                case 38:res = "锡伯";break;
                case 39:res = "阿昌";break;
                case 40:res = "普米";break;
                case 41:res = "塔吉克";break;
                case 42:res = "怒";break;
                case 43:res = "乌孜别克";break;
                case 44:res = "俄罗斯";break;
                case 45:res = "鄂温克";break;
                case 46:res = "德昂";break;
                case 47:res = "保安";break;
                case 48:res = "裕固";break;
                case 49:res = "京";break;
                case 50:res = "塔塔尔";break;
                case 51:res = "独龙";break;
                case 52:res = "鄂伦春";break;
                case 53:res = "赫哲";break;
                case 54:res = "门巴";break;
                case 55:res = "珞巴";break;
                case 56:res = "基诺";break;
                case 59:res = "穿青人";break;
                case 60:res = "イ革家族";break;
                case 97:res = "其他";break;
                case 98:res = "外国血统中国籍人士";break;
                default: res = ""; break;
            }
            // An empty res means no case matched, so the raw four bytes are shown in hex instead.
            if (res.length() == 0) {
                res = ByteUtils.toHex(folk);
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            res = ByteUtils.toHex(folk);
        } catch (Exception e1) {
            e1.printStackTrace();
            res = ByteUtils.toHex(folk);
        }
        card.ethnic = (res.trim());


        // 提取出生日期
        byte[] birth = new byte[0x10];
        for (int x = 0; x < birth.length; x++) {
            birth[x] = datas[x + 36 + startpos];
        }
        str = ByteUtils.toHex(birth);
        res = "";
        try {
            res = new String(birth, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.birthday = (res.trim());
        // 提取住址
        byte[] addr = new byte[0x46];
        for (int x = 0; x < addr.length; x++) {
            addr[x] = datas[x + 52 + startpos];
        }
        str = ByteUtils.toHex(addr);
        res = "";
        try {
            // 截掉第一个 \0 之后的内容
            res = new String(addr, "UTF-16LE");
            if (res.indexOf("\0") > 0) {
                res = res.substring(0, res.indexOf("\0"));
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // replace removes every space, including those between words, not only the ones at the
        // ends.
        card.address = (res.trim().replace(" ", ""));

        // 提取证件号码
        byte[] code = new byte[0x24];
        for (int x = 0; x < code.length; x++) {
            // 36 bytes hold 18 UTF-16LE characters. This field is not cut at the first NUL, only
            // trimmed.
            code[x] = datas[x + 122 + startpos];
        }
        str = ByteUtils.toHex(code);
        res = "";
        try {
            res = new String(code, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.number = (res.trim());

        // 提取签发机关
        byte[] policy = new byte[0x1E];
        for (int x = 0; x < policy.length; x++) {
            policy[x] = datas[x + 158 + startpos];
        }
        str = ByteUtils.toHex(policy);
        res = "";
        try {
            res = new String(policy, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.signedBy = (res.trim());

        // 提取有效期起始日
        byte[] datestart = new byte[0x10];
        for (int x = 0; x < datestart.length; x++) {
            datestart[x] = datas[x + 188 + startpos];
        }
        str = ByteUtils.toHex(datestart);
        res = "";
        try {
            res = new String(datestart, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.startDate = (res.trim());


        // 提取有效期截止日
        byte[] dateend = new byte[0x10];
        for (int x = 0; x < dateend.length; x++) {
            dateend[x] = datas[x + 204 + startpos];
        }
        str = ByteUtils.toHex(dateend);
        res = "";
        try {
            res = new String(dateend, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.endDate = (res.trim());
        // This layout has no English name or type field, so both are set to empty strings.
        card.enname = "";
        card.type = "";

        return card;
    }

    // 取得港澳台的信息
    private static IdentityCard parseForeignerCard(byte[] datas, int startpos) {

        // Shares the resident offsets from 0 to 219 and adds a pass number at 220 to 237, an issue
        // count at 238 to 241 and the type at 248 to 249; bytes 242 to 247 are not read. Gender
        // uses the two-way mapping of the English layout, and ethnic and English name are set to
        // empty.
        String res = "";
        String str;
        IdentityCard card = new IdentityCard();
        // 提取姓名
        byte[] name = new byte[0x1E];
        for (int x = 0; x < name.length; x++) {
            name[x] = datas[x + startpos];
        }
        str = ByteUtils.toHex(name);
        try {
            // 截掉第一个 \0 之后的内容
            res = new String(name, "UTF-16LE");
            if (res.indexOf("\0") > 0) {
                res = res.substring(0, res.indexOf("\0"));
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.name = (res.trim());

        // 提取性别
        byte[] sex = new byte[0x02];
        for (int x = 0; x < sex.length; x++) {
            sex[x] = datas[x + 30 + startpos];
        }
        str = ByteUtils.toHex(sex);
        res = "";
        try {
            res = new String(sex, "UTF-16LE");
            // Only 1 maps to 男; every other number maps to 女. Text that does not parse falls
            // back to the raw bytes in hex.
            if (Integer.parseInt(res) == 1) {
                res = "男";
            } else {
                res = "女";
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (NumberFormatException e1) {
            res = ByteUtils.toHex(sex);
        }
        card.gender = (res.trim());

        // 港澳台民族
        card.ethnic = ("");



        // 提取出生日期
        byte[] birth = new byte[0x10];
        for (int x = 0; x < birth.length; x++) {
            birth[x] = datas[x + 36 + startpos];
        }
        str = ByteUtils.toHex(birth);
        res = "";
        try {
            res = new String(birth, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.birthday = (res.trim());
        // 提取住址
        byte[] addr = new byte[0x46];
        for (int x = 0; x < addr.length; x++) {
            addr[x] = datas[x + 52 + startpos];
        }
        str = ByteUtils.toHex(addr);
        res = "";
        try {
            // 截掉第一个 \0 之后的内容
            res = new String(addr, "UTF-16LE");
            if (res.indexOf("\0") > 0) {
                res = res.substring(0, res.indexOf("\0"));
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.address = (res.trim().replace(" ", ""));

        // 提取证件号码
        byte[] code = new byte[0x24];
        for (int x = 0; x < code.length; x++) {
            code[x] = datas[x + 122 + startpos];
        }
        str = ByteUtils.toHex(code);
        res = "";
        try {
            res = new String(code, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.number = (res.trim());

        // 提取签发机关
        byte[] policy = new byte[0x1E];
        for (int x = 0; x < policy.length; x++) {
            policy[x] = datas[x + 158 + startpos];
        }
        str = ByteUtils.toHex(policy);
        res = "";
        try {
            res = new String(policy, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.signedBy = (res.trim());

        // 提取有效期起始日
        byte[] datestart = new byte[0x10];
        for (int x = 0; x < datestart.length; x++) {
            datestart[x] = datas[x + 188 + startpos];
        }
        str = ByteUtils.toHex(datestart);
        res = "";
        try {
            res = new String(datestart, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.startDate = (res.trim());


        // 提取有效期截止日
        byte[] dateend = new byte[0x10];
        for (int x = 0; x < dateend.length; x++) {
            dateend[x] = datas[x + 204 + startpos];
        }
        str = ByteUtils.toHex(dateend);
        res = "";
        try {
            res = new String(dateend, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.endDate = (res.trim());

        // 英文名称
        card.enname = ("");

        // 提取通行证号码
        byte[] passnumberdata = new byte[18];
        for (int x = 0; x < passnumberdata.length; x++) {
            // 18 bytes give 9 UTF-16LE characters; trim strips any NUL padding at the ends.
            passnumberdata[x] = datas[x + 220 + startpos];
        }
        str = ByteUtils.toHex(passnumberdata);
        res = "";
        try {
            res = new String(passnumberdata, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.passnumber = (res.trim());

        // 提取签发次数
        byte[] numberofissuedata = new byte[4];
        for (int x = 0; x < numberofissuedata.length; x++) {
            // Two characters, kept as text with no number parsing.
            numberofissuedata[x] = datas[x + 238 + startpos];
        }
        str = ByteUtils.toHex(numberofissuedata);
        res = "";
        try {
            res = new String(numberofissuedata, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.numberofissue = (res.trim());

        // 提取证件类型
        byte[] type = new byte[0x02];
        for (int x = 0; x < type.length; x++) {
            // Its first byte is the 'J' that made parseCard choose this layout.
            type[x] = datas[248 + x + startpos];
        }
        str = ByteUtils.toHex(type);
        res = "";
        try {
            res = new String(type, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.type = (res.trim());
        return card;
    }

    /**
     * Maps the same codes to the same names as the switch in parseResidentCard. Any other code,
     * for example 0, 57, 58, 61 to 96 or anything above 98, gives an empty string.
     */
    private static String ethnicName(int type){

        String res = "";
        switch (type) {
            case 1:
                res = "汉";
                break;
            case 2:
                res = "蒙古";
                break;
            case 3:
                res = "回";
                break;
            case 4:
                res = "藏";
                break;
            case 5:
                res = "维吾尔";
                break;
            case 6:
                res = "苗";
                break;
            case 7:
                res = "彝";
                break;
            case 8:
                res = "壮";
                break;
            case 9:
                res = "布依";
                break;
            case 10:
                res = "朝鲜";
                break;
            case 11:
                res = "满";
                break;
            case 12:
                res = "侗";
                break;
            case 13:
                res = "瑶";
                break;
            case 14:
                res = "白";
                break;
            case 15:
                res = "土家";
                break;
            case 16:
                res = "哈尼";
                break;
            case 17:
                res = "哈萨克";
                break;
            case 18:
                res = "傣";
                break;
            case 19:
                res = "黎";
                break;
            case 20:
                res = "傈僳";
                break;
            case 21:
                res = "佤";
                break;
            case 22:
                res = "畲";
                break;
            case 23:
                res = "高山";
                break;
            case 24:
                res = "拉祜";
                break;
            case 25:
                res = "水";
                break;
            case 26:
                res = "东乡";
                break;
            case 27:
                res = "纳西";
                break;
            case 28:
                res = "景颇";
                break;
            case 29:
                res = "柯尔克孜";
                break;
            case 30:
                res = "土";
                break;
            case 31:
                res = "达斡尔";
                break;
            case 32:
                res = "仫佬";
                break;
            case 33:
                res = "羌";
                break;
            case 34:
                res = "布朗";
                break;
            case 35:
                res = "撒拉";
                break;
            case 36:
                res = "毛南";
                break;
            case 37:
                res = "仡佬";
                break;
            case 38:
                res = "锡伯";
                break;
            case 39:
                res = "阿昌";
                break;
            case 40:
                res = "普米";
                break;
            case 41:
                res = "塔吉克";
                break;
            case 42:
                res = "怒";
                break;
            case 43:
                res = "乌孜别克";
                break;
            case 44:
                res = "俄罗斯";
                break;
            case 45:
                res = "鄂温克";
                break;
            case 46:
                res = "德昂";
                break;
            case 47:
                res = "保安";
                break;
            case 48:
                res = "裕固";
                break;
            case 49:
                res = "京";
                break;
            case 50:
                res = "塔塔尔";
                break;
            case 51:
                res = "独龙";
                break;
            case 52:
                res = "鄂伦春";
                break;
            case 53:
                res = "赫哲";
                break;
            case 54:
                res = "门巴";
                break;
            case 55:
                res = "珞巴";
                break;
            case 56:
                res = "基诺";
                break;
            case 59:
                res = "穿青人";
                break;
            case 60:
                res = "イ革家族";
                break;
            case 97:
                res = "其他";
                break;
            case 98:
                res = "外国血统中国籍人士";
                break;
            default:
                res = "";
                break;
        }
        return res;
    }

    // bitmap 转成jpeg 数据
    public static byte[] bitmapToJpeg(Bitmap bm) {

        // Returns null for a null bitmap. Otherwise the JPEG bytes at quality 90 are taken before
        // the bitmap is recycled, so the caller must not draw or reuse bm after this call.
        byte[] bmpbyte = null;
        if (bm != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            bmpbyte = baos.toByteArray();
            try {
                // Closing a ByteArrayOutputStream does not affect bytes already copied out by
                // toByteArray, so a failure here is ignored.
                baos.close();
            } catch (Exception e1) {
            }
            // Checks isRecycled first, so a bitmap that is already recycled is not recycled again.
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        }
        return bmpbyte;
    }

    private static String encodeBase64(byte[] input, long inputLength) {
        String strOut = "";
        byte[] g_pCodes = "0x41,ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".getBytes();

        int i = 0;
        byte ptr;
        byte ptr1;
        // inputLength rounded down to a multiple of three. For example, 7 gives 6, so the loop
        // handles two full groups and the branch below handles the one byte left.
        long leven = 3L * (inputLength / 3);
        for (; i < leven; i += 3) {
            // Each group gives four table lookups: the top six bits of the first byte; then its
            // low two bits joined with the top four of the second; then the second's low four bits
            // joined with the top two of the third; and last, the third byte's low six bits.
            strOut = strOut + (int) g_pCodes[input[i + 0] >> 2];
            byte highBits1 = (byte) ((input[i + 0] & 3) << 4);
            ptr = (byte) (input[i + 1] >> 4);

            strOut = strOut + (int) g_pCodes[highBits1 + ptr];
            byte highBits2 = (byte) ((input[i + 1] & 15) << 2);
            ptr1 = (byte) (input[i + 2] >> 6);

            strOut = strOut + (int) g_pCodes[highBits2 + ptr1];
            strOut = strOut + (int) g_pCodes[input[i + 2] & 63];
        }

        // Runs only when one or two bytes remain after the full groups.
        if (i < inputLength) {
            byte first = input[i + 0];
            // A missing second byte is taken as 0, so a single leftover byte still yields two
            // table lookups.
            byte second = i + 1 < inputLength ? input[i + 1] : 0;
            strOut = strOut + (int) g_pCodes[first >> 2];
            strOut = strOut + (int) g_pCodes[((first & 3) << 4) + (second >> 4)];
            // The third output is a lookup when a second byte exists, and otherwise the literal
            // 61; a trailing "=" is always appended after it.
            strOut = strOut + (i + 1 < inputLength ? (int) g_pCodes[((second & 15) << 2) + 0] : 61);
            strOut = strOut + "=";
        }
        return strOut;
    }

}
