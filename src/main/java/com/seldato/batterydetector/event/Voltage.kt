package com.seldato.batterydetector.event

/**
 * 描述：电压模块
 */

data class Voltage(
    var position: Int,
    var voltage: Int
)
