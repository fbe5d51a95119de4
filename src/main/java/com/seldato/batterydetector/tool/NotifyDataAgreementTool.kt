/*
 * Decodes notify packets from the battery device with AgreementTool and copies their fields into a
 * DeviceDataInfoBean supplied by the caller, choosing a branch by the packet type byte. For each
 * decoded packet, notifyData first clears that type's entry in BleTool's sendInfoHash. The branch
 * then checks the payload and writes only the fields it covers, so the bean builds up state across
 * packets. The companion's map and switch are shared by every call, and no code here sets a map
 * entry back to false.
 */
package com.seldato.batterydetector.tool

import com.evnovio.kutil.ByteUtils
import com.seldato.batterydetector.ble.BleTool
import com.seldato.batterydetector.ble.tool.AgreementTool
import com.seldato.batterydetector.event.DeviceDataInfoBean
import com.seldato.batterydetector.event.Voltage

/**
 * Parses notify packets into the shared DeviceDataInfoBean. It also sets diagnosisSwitch once
 * diagnosis packets 0x0E, 0x0F and 0x10 have each been parsed.
 */
class NotifyDataAgreementTool {
    companion object {
        /**
         * One AgreementTool instance serves every call; when it returns null for the raw bytes,
         * notifyData does nothing.
         */
        private val agreementTool = AgreementTool()

        //存在放电故障的地方
        private val dischargeArrayType = arrayListOf<Byte>(0x0E,0x0F,0x10)//存放指令码
        //诊断允许状态集合
        private val allowDiagnosisMap = hashMapOf(*dischargeArrayType
            .map { it to false }
            .toTypedArray()
        )

        fun notifyData(data: ByteArray,deviceDataInfoBean:DeviceDataInfoBean){
            val agreementBean = agreementTool.notifyDataAgreement(data)
            agreementBean?.let {
                val realData = it.realData
                // The entry is cleared before any length check, so this happens even when the
                // branch below rejects a short payload.
                BleTool.bleWriteCallBackImpl.sendInfoHash[it.type] = null
                when(it.type){
                    0x01.toByte()->{
                        // The highest index read is 52, so 53 bytes are needed. Because let is
                        // inline, this return leaves notifyData itself and skips the
                        // diagnosisSwitch recompute at the end, while the other branches' checks
                        // just fall through to it.
                        if (realData.size<53){
                            return
                        }
                        //解析总电压数据
                        deviceDataInfoBean.totalVoltage =
                            ByteUtils.byteMerging(realData[1],realData[2])
                        //解析电流数据
                        deviceDataInfoBean.electric =
                            ByteUtils.byteMerging(realData[3],realData[4],false)
                        //soc
                        deviceDataInfoBean.soc =
                            ByteUtils.byteMerging(realData[5],realData[6])
                        //单节电压
                        val voltageArray = realData.sliceArray(IntRange(7,38))
                        val voltageList = arrayListOf<Voltage>()
                        // Bytes 7..38 give 32 bytes, two for each of 16 cells; cell i reads slice
                        // indices 2i and 2i+1, so cell 15 reads realData[37] and realData[38].
                        for (i in 0..15){
                            voltageList.add(
                                Voltage(position = i,
                                    voltage = ByteUtils.byteMerging(voltageArray[i*2],voltageArray[i*2+1]))
                            )
                        }
                        // Each 0x01 packet replaces the whole list rather than merging into it.
                        deviceDataInfoBean.batteryVoltage = voltageList
                        //解析电压故障字节
                        deviceDataInfoBean.voltageEvent = realData[47]
                        //解析电流故障字节
                        deviceDataInfoBean.currentEvent = realData[48]
                        //解析温度故障字节
                        deviceDataInfoBean.temperatureEvent = realData[49]
                        //解析均衡故障字节
                        deviceDataInfoBean.equilibriumEvent = realData[50]
                        //解析其它故障字节
                        deviceDataInfoBean.otherEvent = realData[52]
                    }
                    0x06.toByte()->{
                        deviceDataInfoBean.capacity =
                            ByteUtils.byteMerging(realData[1],realData[2])
                    }
                    0x07.toByte()->{
                        deviceDataInfoBean.batteryNum = realData[1].toInt()
                    }
                    // Only a first byte of 0x00 is accepted; equipment_state becomes true for a
                    // second byte of exactly 0x01 and false for any other value.
                    0x1E.toByte()->{
                        if (realData[0]==0x00.toByte() && realData.size >= 2){
                            deviceDataInfoBean.equipment_state = realData[1]==0x01.toByte()
                        }
                    }
                    0x0C.toByte()->{
                        // Reads six two-byte values at offsets 1, 10, 19, 27, 35 and 43 after a
                        // leading 0x00; the last byte read is realData[44].
                        if (realData[0]==0x00.toByte() && realData.size >= 46){
                            deviceDataInfoBean.apply {
                                voltage_high_monomer = ByteUtils.byteMerging(realData[1],realData[2])
                                voltage_low_monomer = ByteUtils.byteMerging(realData[10],realData[11])
                                voltage_high_all = ByteUtils.byteMerging(realData[19],realData[20])
                                voltage_low_all = ByteUtils.byteMerging(realData[27],realData[28])
                                electric_high_chongdian_histroy = ByteUtils.byteMerging(realData[35],realData[36],false)
                                electric_high__fangdian_histroy = ByteUtils.byteMerging(realData[43],realData[44],false)
                            }
                        }
                    }
                    0x0D.toByte()->{
                        // Reads four two-byte temperatures at offsets 1, 10, 19 and 27; the last
                        // byte read is realData[28].
                        if (realData[0]==0x00.toByte() && realData.size >= 31){
                            deviceDataInfoBean.apply {
                                dianxin_high_temperature = ByteUtils.byteMerging(realData[1],realData[2],false)
                                dianxin_low_temperature = ByteUtils.byteMerging(realData[10],realData[11],false)
                                power_high_temperature = ByteUtils.byteMerging(realData[19],realData[20],false)
                                power_low_temperature = ByteUtils.byteMerging(realData[27],realData[28],false)
                            }
                        }
                    }
                    0x0E.toByte()->{
                        // Reads three four-byte values from slices 1..4, 11..14 and 21..24, so 25
                        // bytes reach index 24; only a packet that passes this check counts toward
                        // diagnosis.
                        if (realData[0]==0x00.toByte() && realData.size >= 25){
                            deviceDataInfoBean.apply {
                                chargeTime = ByteUtils.byteMergingInt(realData.sliceArray(IntRange(1,4)),true)
                                discharge_time = ByteUtils.byteMergingInt(realData.sliceArray(IntRange(11,14)),true)
                                power_max = ByteUtils.byteMergingInt(realData.sliceArray(IntRange(21,24)),true)
                            }
                            // Marks 0x0E as received; if 0x0F and 0x10 are already marked this
                            // yields true, otherwise false.
                            diagnosisSwitch = isAllowDiagnosis(it.type)
                        }

                    }
                    0x0F.toByte()->{
                        // Reads six two-byte values eight bytes apart, starting at offset 1 (1, 9,
                        // 17, 25, 33, 41); 43 bytes reach index 42.
                        if (realData[0]==0x00.toByte() && realData.size >= 43){
                            deviceDataInfoBean.apply {
                                voltage_overvoltage_all = ByteUtils.byteMerging(realData[1],realData[2],true)
                                under_voltage_overvoltage_all = ByteUtils.byteMerging(realData[9],realData[10],true)
                                no_charging_time = ByteUtils.byteMerging(realData[17],realData[18],true)
                                no_discharge_time = ByteUtils.byteMerging(realData[25],realData[26],true)
                                electric_chargeTime = ByteUtils.byteMerging(realData[33],realData[34],true)
                                electric_discharge_time = ByteUtils.byteMerging(realData[41],realData[42],true)
                            }
                            diagnosisSwitch = isAllowDiagnosis(it.type)
                        }

                    }
                    0x10.toByte()->{
                        if (realData[0]==0x00.toByte() && realData.size >= 35) {
                            deviceDataInfoBean.apply {
                                AFE_short_circuit = ByteUtils.byteMerging(realData[1], realData[2], true)
                                AFE_voltage_overvoltage_all = ByteUtils.byteMerging(realData[25], realData[26], true)
                                AFE_under_voltage_overvoltage_all =
                                    ByteUtils.byteMerging(realData[33], realData[34], true)
                            }
                            // A 0x10 packet with a nonzero first byte or fewer than 35 bytes is
                            // not marked, so the switch stays false until a valid one arrives.
                            diagnosisSwitch = isAllowDiagnosis(it.type)
                        }
                    }
                    0x15.toByte()->{
                        // Kotlin's String(ByteArray) decodes the whole payload as UTF-8, with the
                        // first byte included.
                        val version = String(realData)
                        deviceDataInfoBean.version = version
                    }
                }
                // Runs after every parsed packet, so diagnosisSwitch reflects the latest map state
                // for any type, without marking this type as received.
                diagnosisSwitch = !allowDiagnosisMap.containsValue(false)
            }
        }
        /*
        *
        *  判断所有诊断指令都包是否存在遍历
        *
        * */
        private fun isAllowDiagnosis(type:Byte):Boolean{
            // Sets an entry only when the type is one of the three diagnosis codes; any other type
            // leaves the map unchanged.
            for (typeKey in dischargeArrayType){
                if (type == typeKey){
                    allowDiagnosisMap[type] = true
                }
            }
            // Because forEach is inline, this return exits isAllowDiagnosis at the first
            // unreceived type; for example, {0x0E: true, 0x0F: false, 0x10: true} gives false.
            allowDiagnosisMap.forEach{ (_, status) ->
                if (!status){
                    return false
                }
            }
            return true
        }
        /**
         * Held in the companion, so there is one value for the whole process; it starts false and
         * is rewritten at the end of each packet that reaches that line.
         */
        var diagnosisSwitch = false
    }
}
