/*
 * Mutable holder of a device's name, address and MAC strings, with equality decided by the MAC
 * alone.
 */
package com.pridelix.jni.util;

public class DeviceInfo {

	private String mDeviceName;
	private String mDeviceAddress;
	private String mDeviceMac;

	public DeviceInfo() {

	}

	/**
	 * Copies the three field references from info; a null info throws NullPointerException.
	 */
	public DeviceInfo(DeviceInfo info) {
		this.mDeviceName = info.mDeviceName;
		this.mDeviceAddress = info.mDeviceAddress;
		this.mDeviceMac = info.mDeviceMac;
	}

	public void setDeviceInfo(DeviceInfo info) {
		this.mDeviceName = info.mDeviceName;
		this.mDeviceAddress = info.mDeviceAddress;
		this.mDeviceMac = info.mDeviceMac;
	}

	public String getDeviceName() {
		return this.mDeviceName;
	}

	public void setDeviceName(String DeviceName) {
		this.mDeviceName = DeviceName;
	}

	public String getDeviceAddress() {
		return this.mDeviceAddress;
	}

	public void setDeviceAddress(String DeviceAddress) {
		this.mDeviceAddress = DeviceAddress;
	}

	public String getDeviceMac() {
		return this.mDeviceMac;
	}

	public void setDeviceMac(String DeviceMac) {
		this.mDeviceMac = DeviceMac;
	}

	@Override
	public boolean equals(Object obj) {
		boolean res = true;

		if (this == obj) {
			res = true;
		} else if (obj == null) {
			res = false;
		} else if (super.getClass() != obj.getClass()) {
			res = false;
		} else {
			DeviceInfo other = (DeviceInfo) obj;
			// A null MAC makes this equal only to itself, through the identity check above;
			// otherwise two devices with the same MAC are equal whatever their names or addresses.
			if (mDeviceMac == null) {
				res = false;
			} else if (mDeviceMac.equals(other.mDeviceMac) == false) {
				res = false;
			}
		}

		return res;
	}
}
