package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.beltatix.phonerset.ControlConnection.ConnectionDetails;
import de.beltatix.phonerset.ControlConnection.UDPClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Job 11: a ringing line taken to pretalk, and the pretalk audio the app sends over UDP: RTP packets whose payload is the
 * recorded PCM in G.711 mu-law, silence while muted.
 */
@RunWith(RobolectricTestRunner.class)
public class PretalkAudioJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void aLineInPretalkStreamsAudioToTheServerUntilALoginGivesNoAudioPort() {
		MainActivity a = LineJobsTest.startSettled(app);
		LineJobsTest.acceptOnPretalk(app, a, 0);
		app.await("pretalk audio packets", () -> app.studio.udpPackets() > 0);

		// The login response's audio port 0 closes the running stream.
		PhonerService service = app.host.service(PhonerService.class);
		service.initPretalk(0);
		assertNull(service.pretalkStreamClient);
	}

	@Test
	public void pretalkPacketsCarryTheRecordingInMuLawAndSilenceWhileMuted() throws Exception {
		// The microphone: samples +1000 and -1000 in turn, 16-bit little-endian.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i + 3 < size; i += 4) {
					data[offset + i] = (byte) 0xE8;
					data[offset + i + 1] = 0x03;
					data[offset + i + 2] = 0x18;
					data[offset + i + 3] = (byte) 0xFC;
				}
				return size;
			}
		});
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			UDPClient client = new UDPClient(new ConnectionDetails("127.0.0.1", server.getLocalPort()));
			client.startThreads();
			try {
				DatagramPacket packet = new DatagramPacket(new byte[2 * UDPClient.PACKET_LENGTH], 2 * UDPClient.PACKET_LENGTH);
				server.receive(packet);
				byte[] p = packet.getData();
				assertEquals(UDPClient.PACKET_LENGTH, packet.getLength());
				assertEquals(0x80, p[0] & 0xFF); // RTP version 2
				assertEquals(0x60, p[1] & 0xFF); // payload type 96
				// G.711 mu-law of +1000 is 0xCE, of -1000 0x4E.
				for (int i = UDPClient.HEADER_LENGTH; i < UDPClient.PACKET_LENGTH; i += 2) {
					assertEquals(0xCE, p[i] & 0xFF);
					assertEquals(0x4E, p[i + 1] & 0xFF);
				}

				client.mute(true);
				// Packets recorded before the mute may still be queued; muted ones carry mu-law silence (0xFF).
				boolean silence = false;
				long end = System.currentTimeMillis() + 5000;
				while (!silence && System.currentTimeMillis() < end) {
					server.receive(packet);
					silence = packet.getLength() == UDPClient.PACKET_LENGTH;
					for (int i = UDPClient.HEADER_LENGTH; silence && i < UDPClient.PACKET_LENGTH; i++) {
						silence = (p[i] & 0xFF) == 0xFF;
					}
				}
				assertTrue("muted packets carry silence", silence);
			} finally {
				client.close();
			}
		} finally {
			ShadowAudioRecord.clearSource();
		}
	}

	@Test
	public void aClosedStreamStartsAgain() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			UDPClient client = new UDPClient(new ConnectionDetails("127.0.0.1", server.getLocalPort()));
			DatagramPacket packet = new DatagramPacket(new byte[2 * UDPClient.PACKET_LENGTH], 2 * UDPClient.PACKET_LENGTH);
			client.startThreads();
			try {
				for (int restart = 0; restart < 2; restart++) {
					server.setSoTimeout(5000);
					server.receive(packet);
					client.close();
					// Closed, the stream ends its threads and sends nothing more.
					server.setSoTimeout(500);
					try {
						while (true) {
							server.receive(packet);
						}
					} catch (SocketTimeoutException ended) {
					}
					client.startThreads();
				}
				server.setSoTimeout(5000);
				server.receive(packet);
			} finally {
				client.close();
			}
		}
	}
}
