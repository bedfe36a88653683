package com.dormevio.android.corrlinksvideo.common;

public class ControlChannelInformation {
	public Integer port;
	public Integer mPort;
	public Integer receiveTimeOutInSeconds;
	public Integer connectTimeOutInSeconds;

	@Override
	public String toString() {
		return "ControlChannelInformation{port=" + port + ", mPort=" + mPort + ", receiveTimeOutInSeconds=" + receiveTimeOutInSeconds + ", connectTimeOutInSeconds=" + connectTimeOutInSeconds + "}";
	}


}
