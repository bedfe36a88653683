package com.dormevio.android.corrlinksvideo.common;

public class SessionInformation {
	public Integer sessionId;
	public Integer port;
	public Integer mPort;
	public Integer mtu;
	public String destinationIpAddress;
	public Integer punchIntervalInSeconds;
	public ControlChannelInformation controlChannel;
	public String description;

	@Override
	public String toString() {
		return "SessionInformation{sessionId=" + sessionId + ", port=" + port + ", mPort=" + mPort + ", mtu=" + mtu + ", destinationIpAddress='" + destinationIpAddress + "', punchIntervalInSeconds=" + punchIntervalInSeconds + ", controlChannel=" + controlChannel + ", description='" + description + "'}";
	}
}
