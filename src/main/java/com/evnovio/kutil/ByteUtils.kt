package com.evnovio.kutil

/**
 * Stateless byte helpers, all reached through the companion object; no method keeps state between
 * calls.
 */
class ByteUtils {
    companion object {

        // 将多个字节数组合并为一个
        fun sysByteMerge(
            vararg srcArrays: ByteArray
        ): ByteArray {
            // The first pass adds up the sizes so the result is allocated once. With no arguments
            // the result is an empty array.
            var len = 0
            for (srcArray in srcArrays) {
                len += srcArray.size
            }
            val destArray = ByteArray(len)
            var destLen = 0
            for (srcArray in srcArrays) {
                // destLen is the running write offset. For example, merging [1,2] and [3] copies
                // [3] to offset 2, which gives [1,2,3].
                System.arraycopy(srcArray, 0, destArray, destLen, srcArray.size)
                destLen += srcArray.size
            }
            return destArray
        }

        fun formatIntList(data: ByteArray, size: Int): IntArray {
            val intArray = IntArray(size)
            // The loop goes over data's length, so size must be at least data.size. Extra slots
            // stay 0.
            for (i in data.indices) {
                intArray[i] = data[i].toInt()
                // Masking with 0xFF turns the sign-extended byte into 0..255. For example, the
                // byte -1 becomes 255.
                intArray[i] = intArray[i] and 0xff
            }
            return intArray
        }

        fun formatHexStringList(data: ByteArray): List<String> {
            return (0 until data.size).map {
                // Integer.toHexString gives lowercase digits, and one digit for values below 16,
                // so the next line pads it to two.
                val hex = Integer.toHexString(data[it].toInt() and 0xFF)
                if (hex.length == 1) "0$hex"
                else hex
            }
        }

        fun formatHexString(data: ByteArray?, addSpace: Boolean): String? {
            // Both null and an empty array give null rather than an empty string.
            if (data == null || data.isEmpty()) {
                return null
            }
            val sb = StringBuilder()
            for (v in data) {
                var hex = Integer.toHexString(v.toInt() and 0xFF)
                if (hex.length == 1) {
                    hex = '0' + hex
                }
                sb.append(hex)
                if (addSpace) {
                    sb.append(" ")
                }
            }
            // The trim drops the trailing space left after the last byte. For example, [0x0A,
            // 0xFF] with spaces gives "0a ff".
            return sb.toString().trim { it <= ' ' }
        }

        fun formatHexString(data: Byte): String? {
            val hex = Integer.toHexString(data.toInt() and 0xFF)
            return if (hex.length == 1) {
                '0' + hex
            } else hex
        }

        //将字节数组数据 以传入的第一位 分割 为二维字数
        fun tempFormatHexString(
            head: String,
            data: ByteArray?
        ): ArrayList<ArrayList<String>>? {
            if (data != null && data.isNotEmpty()) {
                val tempArrayList: ArrayList<String> = ArrayList()
                val dataArray: ArrayList<ArrayList<String>> = ArrayList()
                for (index in data.indices) {
                    var hexString =
                        Integer.toHexString(data[index].toInt() and 0xFF)
                    if (hexString.length == 1) {
                        hexString = '0' + hexString
                    }
                    // head is compared with the two-digit lowercase text, so it has to be written
                    // like "aa", not "AA" or "a". A match at index 0 does not split, so no empty
                    // group comes first. For example, with head "aa", bytes AA 01 AA 02 give
                    // [["aa","01"],["aa","02"]].
                    if (hexString == head && index != 0) {
                        // The group is copied before it is cleared. Without the copy, every stored
                        // group would be the same list.
                        dataArray.add(ArrayList(tempArrayList))
                        tempArrayList.clear()
                    }
                    tempArrayList.add(hexString)
                }
                // The last group is closed here. If data does not begin with head, the first group
                // holds the bytes that come before the first match.
                dataArray.add(ArrayList(tempArrayList))
                return dataArray
            }
            return null
        }

        fun separateTempByteArray(
            head: String, data: ByteArray?
        ): ArrayList<ByteArray>? {
            if (data != null && data.isNotEmpty()) {
                val tempArrayList: ArrayList<Byte> = ArrayList()
                val dataArray: ArrayList<ByteArray> = ArrayList()
                for (index in data.indices) {
                    var hexString = Integer.toHexString(data[index].toInt() and 0xFF)
                    if (hexString.length == 1) {
                        hexString = '0' + hexString
                    }
                    // The split rule matches tempFormatHexString, but the groups keep the raw
                    // bytes instead of hex text.
                    if (hexString == head && index != 0) {
                        // byteList2ByteArray makes a new array, so clearing tempArrayList
                        // afterwards does not touch the stored group.
                        dataArray.add(byteList2ByteArray(tempArrayList))
                        tempArrayList.clear()
                    }
                    tempArrayList.add(data[index])
                }
                dataArray.add(byteList2ByteArray(tempArrayList))
                return dataArray
            }
            return null
        }

        /**
         * Bits come out most significant first, 8 per byte. For example, 0x05 gives false×5, true,
         * false, true.
         */
        fun ByteArray.toBinaryBooleanList(): List<Boolean> {
            val list = ArrayList<Boolean>()
            this.forEach { byte ->
                val stringBuilder = StringBuilder(Integer.toString(byte.toInt() and 0xFF, 2))
                // Left-pads the base-2 string to 8 digits, because Integer.toString drops leading
                // zeros.
                for (index in 0 until 8 - stringBuilder.length) {
                    stringBuilder.insert(0, '0')
                }
                println(stringBuilder.toString())
                repeat(stringBuilder.length) {
                    list.add(stringBuilder[it] == '1')
                }
            }
            return list
        }

        fun byteList2ByteArray(byteList: List<Byte>): ByteArray {
            val byteArray = ByteArray(byteList.size)
            repeat(byteList.size) { byteArray[it] = byteList[it] }
            return byteArray
        }

        fun boolean8BitToByte(booleanArray: ArrayList<Boolean>): Byte {
            var byte: Int = 0
            // Index 0 becomes the least significant bit, which is the order foreachByteBitIsTrue
            // produces. It is the reverse of the order toBinaryBooleanList produces. Entries past
            // index 7 are lost in toByte().
            booleanArray.forEachIndexed { index, b ->
                if (b) {
                    byte = byte or (1 shl index)
                } else {
                    byte = byte or (0 shl index)
                }
            }
            return byte.toByte()
        }

        /**
         * The array is read little-endian: the last element becomes the top byte. For example,
         * [0x01, 0x02, 0x03, 0x04] gives 0x04030201 when unsigned. Signed, only the top byte keeps
         * its sign: [0x80, 0, 0, 0] gives 128. It needs at least four bytes, and with more it uses
         * only the last four.
         */
        fun byteMergingInt(byteArray: ByteArray, isUnsiged: Boolean): Int {
            // Infix shl and or share one precedence and run left to right, so the first two bytes
            // are shifted together by 16 after being joined.
            return if (isUnsiged) {
                (((byteArray.reversed()
                    .toTypedArray()[0].toInt() and 0xFF) shl 8) or (byteArray.reversed()
                    .toTypedArray()[1].toInt() and 0xFF)) shl 16 or ((byteArray.reversed()
                    .toTypedArray()[2].toInt() and 0xFF) shl 8) or (byteArray.reversed()
                    .toTypedArray()[3].toInt() and 0xFF)
            } else
                ((byteArray.reversed().toTypedArray()[0].toInt()) shl 8) or
                        (byteArray.reversed()
                            .toTypedArray()[1].toInt() and 0xFF) shl 16 or
                        ((byteArray.reversed()
                            .toTypedArray()[2].toInt() and 0xFF) shl 8) or
                        (byteArray.reversed()
                            .toTypedArray()[3].toInt() and 0xFF)
        }

        fun foreachByteBitIsTrue(data: Byte): ArrayList<Boolean> {
            val bits = arrayListOf<Boolean>()
            // The list is ordered from bit 0 (least significant) to bit 7.
            bits.add((data.toInt() and 0x01) != 0) // 第一位是否为true，0<<0 = 0
            bits.add((data.toInt() and 0x02).shr(1) != 0) // 第二位是否为true，右移1位，  2>>1 = 1
            bits.add((data.toInt() and 0x04).shr(2) != 0) // 第三位是否为true，右移2位，  4>>2 = 1
            bits.add((data.toInt() and 0x08).shr(3) != 0)
            bits.add((data.toInt() and 0x10).shr(4) != 0)
            bits.add((data.toInt() and 0x20).shr(5) != 0)
            bits.add((data.toInt() and 0x40).shr(6) != 0)
            bits.add((data.toInt() and 0x80).shr(7) != 0)
            return bits
        }

        /**
         * 使用位运算
         *
         * 将2个byte类型的变量合并为1个int
         */
        fun byteMerging(lowByte: Byte, highByte: Byte, isUnsiged: Boolean = true): Int {
            // 00000000 左移8位 ---> 首位符号位还在:  00000000 00000000
            return if (isUnsiged) {
                // &0xFF , 只保留后8位, 然后再将最后的结果 | 和前面一个以byte为单位的字节, 即数据 00000000 00000000
                lowByte.toInt() and 0xFF or ((highByte.toInt() and (0xFF)) shl 8)
            } else {
                // Without the mask, the high byte is sign-extended. For example, low 0x34 and high
                // 0xFF give -204 here and 65332 on the unsigned path.
                lowByte.toInt() and 0xFF or (highByte.toInt() shl 8)
            }
        }


    }
}
