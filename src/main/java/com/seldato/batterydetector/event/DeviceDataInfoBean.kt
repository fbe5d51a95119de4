/*
 * Holds one battery device's readings, protection limits, event flags and alarm counters as
 * mutable fields, and derives a display name from the battery number and capacity. The name getter
 * reads localized strings through the running BluetoothService, so it works only while
 * BluetoothService.instance is set. If it is not set, each !! throws a NullPointerException.
 */
package com.seldato.batterydetector.event

import com.seldato.batterydetector.R
import com.seldato.batterydetector.ble.service.BluetoothService

/**
 * Every property has a default, so an empty instance can be created and its fields filled in one
 * at a time. Being a data class, its equals, hashCode, copy and toString cover all constructor
 * properties, including the cell voltage list and the event bytes. ArrayList(16) sets only the
 * initial capacity, so the cell list starts empty.
 */
data class DeviceDataInfoBean(var capacity: Int=0,//电池容量
                              var version: String = "",//版本
                              var soc: Int = 0,//soc
                              var totalVoltage: Int = 0,//总电压v
                              var electric: Int = 0,//电流
                              var batteryNum: Int = 0,//电池型号
                              var batteryName:String="",//电池名称
                              var batteryVoltage: ArrayList<Voltage> = ArrayList(16),//电芯电压
                              var voltageEvent: Byte = 0,//电压事件
                              var currentEvent:Byte=0,//电流事件
                              var temperatureEvent:Byte=0,//温度事件
                              var equilibriumEvent:Byte=0,//均衡事件
                              var otherEvent:Byte=0,//其它
                              var BMS:Int=0,//温度
                              var equipment_state:Boolean=false,//设备状态
                              var voltage_high_monomer:Int=0,//单体电压高限值
                              var voltage_low_monomer:Int=0,//单体电压低限值
                              var voltage_high_all:Int=0,//总电压高限值
                              var voltage_low_all:Int=0,//总电压低限值
                              var electric_high_chongdian_histroy:Int=0,//历史最大充电电流限值
                              var electric_high__fangdian_histroy:Int=0,//历史最大放电电流限值
                              var dianxin_high_temperature:Int=0,//电芯温度高限值
                              var dianxin_low_temperature:Int=0,//电芯温度低限值
                              var power_high_temperature:Int=0,//功率板温度高限值
                              var power_low_temperature:Int=0,//功率板温度低限值
                              var power_max:Int=0,//功率值
                              var chargeTime:Int=0,//充电次数
                              var discharge_time:Int=0,//放电次数
                              var voltage_overvoltage_all:Int=0,//总电压过压告警次数
                              var under_voltage_overvoltage_all:Int=0,//总电压欠压告警次数
                              var no_charging_time:Int=0,//无充电电压告警次数
                              var no_discharge_time:Int=0,//无放电电压告警次数
                              var electric_chargeTime:Int=0,//充电电流告警次数
                              var electric_discharge_time:Int=0,//放电电流告警次数
                              var AFE_short_circuit:Int=0,//AFE短路告警次数
                              var AFE_voltage_overvoltage_all:Int=0,//AFE过压告警次数
                              var AFE_under_voltage_overvoltage_all:Int=0,//欠压告警次数
                              ){
    /**
     * 获取电池名称
     */
    val getBatteryName:String
        get() {
            // The name is rebuilt from the current field values on every read. Battery numbers 7,
            // 8, 13 and 15 each pick a prefix string, then capacity, then the shared battery
            // suffix. For example, batteryNum 8 with capacity 100 gives the battery_2 text, then
            // "100", then the battery text.
            return when(batteryNum){
                7->{
                    "${BluetoothService.instance!!.getString(R.string.battery_1)}$capacity${BluetoothService.instance!!.getString(R.string.battery)}"
                }
                8->{
                    "${BluetoothService.instance!!.getString(R.string.battery_2)}$capacity${BluetoothService.instance!!.getString(R.string.battery)}"
                }
                13->{

                    "${BluetoothService.instance!!.getString(R.string.battery_3)}$capacity${BluetoothService.instance!!.getString(R.string.battery)}"
                }
                // Any other number, including the default 0, falls through to the fixed battery_5
                // string, which leaves out capacity.
                15->{
                    "${BluetoothService.instance!!.getString(R.string.battery_4)}$capacity${BluetoothService.instance!!.getString(R.string.battery)}"
                }
                else->{ BluetoothService.instance!!.getString(R.string.battery_5)}
            }
        }
}
