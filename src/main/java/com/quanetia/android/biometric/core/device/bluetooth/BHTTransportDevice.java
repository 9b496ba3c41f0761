/*
 * Implements the TransportDevice contract over a classic Bluetooth RFCOMM socket to one remote
 * device. init must run first to take the MAC address from the inherited parameters map. open then
 * connects and keeps the socket's streams, which read, write and control use until close releases
 * them. The iIndex arguments are never consulted, so each instance drives exactly one connection.
 * Failures surface as BHTTransportException.
 */
package com.quanetia.android.biometric.core.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.bluetooth.exception.BHTTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BHTTransportDevice extends TransportDevice {

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket mBluetoothSocket;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private String mMac = null;

	public static final UUID myuuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB"); // createRfcommSocketToServiceRecord使用的UUID

	protected Object deviceLock = new Object();

	public BHTTransportDevice(Context context) {
		super(context);
	}

	@Override
	public int init() {
		String strValue;
		strValue = (String) (this.parameters.get("param.key.BHT.mac"));
		// Returns 1 only for a non-empty MAC. Otherwise it returns 0 and mMac keeps any earlier
		// value, so open can still use a MAC from a previous successful init.
		if (strValue != null && strValue.length() > 0) {
			mMac = strValue;
			return 1;
		}

		return 0;
	}

	@Override
	public void open(int iIndex) throws BHTTransportException {

		// Each failing step has its own code: -9 for no adapter, -10 for a disabled adapter, -11
		// for no remote device and -12 for a failed socket or connect.
		if (mMac == null) {
			LogHelper.e("Invalid serialport params  !");
			throw BHTTransportException.invalidBHTDeviceParams();
		}

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			LogHelper.e("null adapter");
			throw BHTTransportException.openBHTDeviceFailed("null adapter", -9);
		}

		if (!mBluetoothAdapter.isEnabled()) {
			throw BHTTransportException.openBHTDeviceFailed(
					"bluetooth was disabled", -10);
		}

		BluetoothDevice mBluetoothDevice = mBluetoothAdapter
				.getRemoteDevice(mMac);
		if (mBluetoothDevice == null) {
			LogHelper.e("getRemoteDevice failed, mac=" + mMac);
			throw BHTTransportException.openBHTDeviceFailed(
					"getRemoteDevice failed, mac=" + mMac, -11);
		}

		try {
			mBluetoothSocket = mBluetoothDevice
					.createRfcommSocketToServiceRecord(myuuid);
			// connect blocks the calling thread until the link is made or an IOException is
			// thrown.
			mBluetoothSocket.connect();
			mInputStream = mBluetoothSocket.getInputStream();
			mOutputStream = mBluetoothSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			// The fields are cleared so that later read, write and control calls throw
			// deviceNotOpened instead of using half-set streams.
			if (mBluetoothSocket != null) {
				try {
					mBluetoothSocket.close();
				} catch (IOException closeEx) {
					closeEx.printStackTrace();
				}
			}
			mBluetoothSocket = null;
			mInputStream = null;
			mOutputStream = null;
			LogHelper
					.e("createRfcommSocketToServiceRecord or connect exception, msg="
							+ e.getMessage());
			throw BHTTransportException.openBHTDeviceFailed(
					"connectdevice failed", -12);

		}
	}

	@Override
	public String getSerialNumber(int iIndex) {
		return "";
	}

	@Override
	public void control(int iIndex, byte[] sndPackage, int iLen, int iSendTime)
			throws BHTTransportException {

		if (mOutputStream == null) {
			LogHelper.e("Device not opened!");
			throw BHTTransportException.deviceNotOpened();
		}

		try {
			// Sends the first iLen bytes in one write. iSendTime is not used, so there is no
			// timeout and the call blocks for as long as the stream does.
			mOutputStream.write(sndPackage, 0, iLen);
			ToolUtils.outputHexString(sndPackage);
		} catch (IOException e) {
			e.printStackTrace();
			LogHelper.e("write fail, msg=" + e.getMessage() + " !");
			throw BHTTransportException.writeFailed(e.getMessage());
		}

	}

	@Override
	public int read(int iIndex, byte[] rcvPackage, int iLen, int iRcvTime)
			throws BHTTransportException {

		int nRead = 0;
		int nAvaiableLen;
		int nReadLen;

		if (mInputStream == null) {
			LogHelper.e("Device not opened!");
			throw BHTTransportException.deviceNotOpened();
		}

		long nTickStart = System.currentTimeMillis();
		while (true) {
			// Polls available() in a busy loop until iRcvTime milliseconds pass; with an iRcvTime
			// of zero or less it returns 0 at once without reading.
			if (System.currentTimeMillis() - nTickStart >= iRcvTime)
				break;

			try {
				nAvaiableLen = mInputStream.available();
				// Reads at most iLen bytes. For example, with 10 bytes waiting and iLen 4, one
				// read of 4 bytes ends the call and the other 6 stay in the stream for the next
				// read.
				nReadLen = nAvaiableLen > iLen ? iLen : nAvaiableLen;
				if (nReadLen <= 0)
					continue;

				nRead = mInputStream.read(rcvPackage, 0, nReadLen);
				if (nRead <= 0)
					continue;

				ToolUtils.outputHexString(rcvPackage);
				// Returns after the first non-empty chunk, so the caller may get fewer than iLen
				// bytes and must loop to assemble a full packet.
				break;

			} catch (IOException e) {

				// IO errors are logged and polling continues until the timeout.
				e.printStackTrace();
				LogHelper.e("read fail, msg=" + e.getMessage() + " !");
			}
		}

		return nRead;
	}

	@Override
	public void write(int iIndex, byte[] sndPackage, int iLen, int iSndTime)
			throws BHTTransportException {
		if (mOutputStream == null) {
			LogHelper.e("Device not opened!");
			throw BHTTransportException.deviceNotOpened();
		}

		try {
			mOutputStream.write(sndPackage, 0, iLen);
			ToolUtils.outputHexString(sndPackage);
		} catch (IOException e) {
			e.printStackTrace();
			LogHelper.e("write fail, msg=" + e.getMessage() + " !");
			throw BHTTransportException.writeFailed(e.getMessage());
		}
	}

	@Override
	public void close(int iIndex) throws BHTTransportException {
		// Closes both streams before the socket and swallows each close error, so close never
		// throws and a second call does nothing.
		if (mBluetoothSocket != null) {
			if (mOutputStream != null) {
				try {
					mOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mOutputStream = null;

			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mInputStream = null;

			if (mBluetoothSocket != null) {
				try {
					mBluetoothSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mBluetoothSocket = null;
			}
		}
	}

	@Override
	public void free(int iIndex) throws BHTTransportException {

	}

	@Override
	public void setCtlRetryFlag(boolean bFlag) {
	}

	@Override
	public void destroy() {
		try {
			close(0);
		} catch (BHTTransportException e) {
			e.printStackTrace();
		}
	}

	@Override
	public TransportType getType() {
		return TransportType.BLUETOOTH;
	}

	@Override
	public Object getConnectionService() {
		return null;
	}

}
