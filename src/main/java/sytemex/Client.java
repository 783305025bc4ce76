/*
 * Connects over Java RMI to a remote service that drives USB bootloader devices, then either lists
 * the attached devices or runs an upload session on one of them. start finds the service in the
 * registry and passes it to processConfig, which chooses listing or uploading and then calls
 * closeSytemex whatever happens. doUpload waits for a device, resets it, can invalidate the
 * default image, uploads each flash request through uploadFile, and then either executes a RAM
 * image or reboots. uploadFile sends address and length, erases, streams the file in blocks
 * (LZO-compressed where that helps) and ends with uploadFinish.
 */
package sytemex;

import ch.ntb.usb.USBException;

import sytemex.communication.SytemexException;
import sytemex.service.SytemexInterface;
import sytemex.service.ServiceInterface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Date;
import java.util.List;

import org.jvcompress.lzo.MiniLZO;
import org.jvcompress.util.MInt;

public class Client implements Role {

	public void start(Configuration config) {
		try {
			Registry r = LocateRegistry.getRegistry(config.getConnect());
			
			// getRegistry only builds a stub, so an unreachable registry first fails here;
			// ConnectException extends RemoteException, so it is caught before the general
			// RemoteException handler.
			ServiceInterface iface = (ServiceInterface) r.lookup(Server.SERVICE);
			System.out.println("Connected Service at " + config.getConnect());
			processConfig(config, iface);
		} catch (ConnectException e) {
			System.out.println("Could not connect to Service at " + config.getConnect() + ": " + e.toString());
		} catch (NotBoundException e) {
			System.out.println("Could not bind Service \"sytemex\" at " + config.getConnect() + ": " + e.toString());
		} catch (RemoteException e) {
			System.out.println("RemoteException occured while connecting: " + e.toString());
		}
	}
	
	public static void processConfig(Configuration config, ServiceInterface iface) {
		try {
			if (config.getListImotes()) {
				listImotes(config, iface);
			} else {
				doUpload(config, iface);
			}
		} catch (SytemexException iex) {
			System.err.println("Exception on Sytemex occured: " + iex.toString());	
		} catch (USBException usbe) {
			System.err.println("Exception in USB Communication occured: " + usbe.toString());
		} catch (IOException ioe) {
			System.err.println("IOException occured: " + ioe.toString());
		} catch (Exception e) {
			System.err.println("Exception occured: " + e.toString());
			e.printStackTrace();
		} finally {
			try {
				// Runs after both listing and uploading, and after any failure; errors from
				// closing are dropped so they cannot replace the exception already reported.
				iface.closeSytemex();
			} catch (Exception e) {}
		}
	}
	
	private static void listImotes(Configuration config, ServiceInterface iface) throws USBException, RemoteException {
		List<SytemexDescription> imotes = iface.getConnectedImotes(config.getVendorId(), config.getProductId());
		
		System.out.println("Connected Imotes:");
		
		for (SytemexDescription sytemex : imotes) {
			SytemexSerial ser = sytemex.getSerial();
			// The node id part is printed only when the device reports one.
			System.out.println("\tSerNo: " + ser.serialNumber + 
					(ser.nodeId != null ? " Node ID: " + ser.nodeId : "") + 
					" Bootloader: " + sytemex.getVersion());
		}
	}
	
	private static void doUpload(Configuration config, ServiceInterface iface) 
		throws SytemexException,
			USBException,
			IOException, Exception {
		
		SytemexInterface sytemex = null;
		// Counts 100 ms polls: it rises from 1 to 10 over nine failed polls, and the next poll
		// prints a dot and resets it to 1, so one dot appears about every ten polls.
		int sleep = 1;
		
		System.out.print("Waiting for device");
		System.out.flush();
		
		String serNo = null;
		Long nodeId = null;
		
		if (config.hasSerialNumber()) {
			serNo = config.getSerialNumber();
		}
		
		if (config.hasNodeId()) {
			nodeId = config.getNodeId();
		}
		
		// There is no timeout; the loop ends only when getSytemex returns a device, and a
		// USBException is printed and retried.
		do {
			if (sleep == 10) {
				System.out.print(".");
				System.out.flush();
				sleep = 1;
			} else {
				sleep++;
			}
			
			try {
				sytemex = iface.getSytemex(config.getVendorId(), config.getProductId(), serNo, nodeId);
			} catch (USBException e) {
				System.err.println("Exception Occured: " 
						+ e + 
						", trying again...");
			}

			if (sytemex != null) {
				break;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			
			
		} while (true);
		
		
		System.out.println("\nFound device, Bootloader Version " + sytemex.getDeviceVersion());
		
		SytemexSerial ser = sytemex.getSerial();
		
		// An empty serial number and "ffffffff" are both reported as unset, as is a null node id
		// or 0xffffffff.
		if (ser.serialNumber.equals("") || ser.serialNumber.equals("ffffffff")) {
			System.out.println("Warning: serialnumber not set on device");
		} else {
			System.out.println("Serialnumber: " + ser.serialNumber);
		}
		
		if (ser.nodeId == null || ser.nodeId.equals(0xffffffffL)) {
			System.out.println("Warning: node id not set on device");
		} else {
			System.out.println("NodeId: " + ser.nodeId);
		}
		
		// Compares the BCD bootloader version against 1.5 and returns before the reset, so the
		// device is left untouched.
		if (config.hasRamExecutionRequest()
				&& sytemex.getBcdDeviceVersion() < 0x0105) {
			System.err.println("Execution from memory requested, but bootloader is too old " +
					"(at least 1.5 needed)");
			return;
		}
		
		System.out.println("Resetting device (State IDLE)");
		sytemex.reset();
		
		if (config.getInvalidate()) {
			System.out.println("Invalidating default image location");
			
			// Bootloaders from 1.2 on accept a zero-length address; older ones get 64 zero bytes
			// written after the erase instead.
			if (sytemex.getBcdDeviceVersion() >= 0x0102) {
				sytemex.address(Configuration.UploadRequest.DEFAULT_TARGET_ADDRESS, 0L);
				sytemex.erase();
				sytemex.uploadFinish();
			} else {
				sytemex.address(Configuration.UploadRequest.DEFAULT_TARGET_ADDRESS, 64L);
				sytemex.erase();
				sytemex.upload(new byte[64], 0, 64, false);
				sytemex.uploadFinish();
			}
		}
		
		// RAM-execution requests are skipped here and uploaded after all flash writes, so
		// executeRam is the last command sent; that branch returns early, so no reboot follows it.
		for (Configuration.UploadRequest request : config.getRequests()) {
			if (request.getExecuteRam()) {
				continue;
			}
			
			System.out.println("Uploading " + request.getFileName() + " @ " +
					String.format("0x%08x", request.getTargetAddress()));
			
			uploadFile(request, sytemex, config);
		}
		
		if (config.hasRamExecutionRequest()) {
			Configuration.UploadRequest request = config.getRamExecutionRequest();
			
			System.out.println("Uploading " + request.getFileName() + " into ram");
			
			uploadFile(request, sytemex, config);
		
			System.out.println("Executing Image from Memory (State EXEC)");
			sytemex.executeRam();
			
			return;
		}
		
		if (config.getReboot()) {
			System.out.println("Rebooting device (State REBOOT)");
			sytemex.reboot();
		}
	}
	
	private static void uploadFile(Configuration.UploadRequest request, SytemexInterface sytemex, Configuration config) 
		throws SytemexException,
			USBException,
			IOException, Exception {
		
		// This lower bound on the requested target address also applies to RAM requests, even
		// though those are later sent to RAM_TARGET_ADDRESS.
		if (request.getTargetAddress() < Configuration.UploadRequest.DEFAULT_CFG_ADDRESS) {
			System.err.printf("Skipping file, Target Address 0x%08x does not match the address constraints\n",
					request.getTargetAddress());
			return;
		}
		
		byte[] rdBuf;
		int read;
		int blocks = 0;
		int compressedBlocks = 0;
		long rawLength = 0;
		int packets = 0;
		long percentage = 0;
		long lengthPercentage = 0;

		File file = new File(request.getFileName());
		
		if (!file.exists()) {
			System.err.println("File " + file.toString() + " does not exist");
			return;
		}
		
		if (!file.canRead()) {
			System.err.println("File " + file.toString() + " is not readable");
			return;
		}
		
		// Flash images must end at or below 0x2000000; for example, an 8 KiB file at 0x1FFF000
		// would end at 0x2001000 and is skipped.
		if (request.getTargetAddress() + file.length() > 0x2000000
				&& !request.getExecuteRam()) {
			System.err.printf("Skipping file, Target Address and Length out of bounds");
			return;
		}
		
		RandomAccessFile input = new RandomAccessFile(file, "r");
		long uploadStartTime, uploadDuration;
		String uploadSpeed;
		
		try {
			// A non-bootable executable stops the upload with an exception unless forced upload is
			// configured.
			if (request.isExecutable()) {
				Image img = new Image(input);
				
				if (!img.isBootable()) {
					System.err.println("ERROR: you are about to upload " 
							+ "a very old image or \n\tsome file which is not executable all\n" 
							+ "\t(this could also be an ELF file, try component.elf.out)");
					
					if (!config.getForceUpload()) {
						throw new Exception("Won't upload that file");
					}
				}
				
				if (img.hasVersion()) {
					Image.Version ver = img.getVersion();
					
					System.out.printf("INFO: Image header version %d.%d detected\n", ver.getMajor(), ver.getMinor()); 
					if (img.hasDescription()) {
						System.out.printf("\tImage description: %s\n", img.getDescription());
					}
				}
			}
			
			System.out.println("Sending Address and Length (State ADDR)");
			if (!request.getExecuteRam()) {
				sytemex.address(request.getTargetAddress(), file.length());
				System.out.println("Erasing... (State ERASE)");
				sytemex.erase();
			} else {
				// The RAM path still calls erase despite the "Skipping Erase" message.
				sytemex.address(Configuration.UploadRequest.RAM_TARGET_ADDRESS, file.length());
				System.out.println("Skipping Erase (Memory Execution)");
				sytemex.erase();
			}
				
			uploadStartTime = new Date().getTime();
			
			System.out.print("Uploading (State UPLOADING)");

			// Buffer, compression buffer, block, chunk and packet sizes all come from these
			// parameters: the compression setting, whether the bootloader is 2.0 or newer, and RAM
			// execution.
			UploadParameters params = new UploadParameters(config.getCompress(),
					sytemex.getBcdDeviceVersion() >= 0x0200,
					request.getExecuteRam());
			
			rdBuf = params.getBuffer();
			byte[] rdCompressed = params.getCompressBuffer();
							
			for (int i = 0; i < file.length(); i += params.getBlockSize()) {
				// The first figure is the share of the file already read; the second is the saving
				// so far, e.g. 2048 bytes read and 1536 sent gives 100 - 75 = 25%.
				percentage = (i * 100L) / file.length();
				lengthPercentage = (100L - ((i == 0) ? 0L : 
					((rawLength * 100L) / i)));
				
				System.out.printf(
					"\rUploading (State UPLOADING) [%3d%%] [%3d%%]",
					percentage, lengthPercentage);
				System.out.flush();
				
				// The last block can be shorter than the buffer, so only read bytes are compressed
				// or sent.
				read = input.read(rdBuf);
				blocks++;
				
				if (params.getCompress()) {				
					int c = compress(rdBuf, rdCompressed, read);
						
					// If compression fails, does not shrink the block (compress returns 0) or
					// yields more than one packet, the raw block is sent in chunk-size pieces, and
					// a short final piece takes the remainder.
					if (c <= 0 || c > params.getMaxPacketSize()) {
						for (int j = 0; j < read; j += params.getChunkSize()) {
							int sz = ((read - j) < params.getChunkSize()) ? 
									(read - j) : 
									params.getChunkSize();
							
							sytemex.upload(rdBuf, j, sz, false);
							packets++;
						}
							
						rawLength += read;		
					} else {
						// A compressed block goes out as a single packet flagged as compressed.
						sytemex.upload(rdCompressed, 0, c, true);
						packets++;
						rawLength += c;
						compressedBlocks++;
					}
				} else {
					sytemex.upload(rdBuf, 0, read, false);
					packets++;
					rawLength += read;
				}
					
			}
			
			uploadDuration = new Date().getTime() - uploadStartTime;
			
			// Integer KiB per second: 100000 bytes in 2000 ms gives 97 * 1000 / 2000 = 48; a zero
			// duration prints "?".
			uploadSpeed = (uploadDuration == 0) ? "?" : 
					new Long((file.length() / 1024) * 1000 / uploadDuration).toString();
			
			// Transfer usage is bytes sent over packet capacity used, block ratio is the share of
			// compressed blocks, and overall compression is the saving against the file length.
			System.out.printf(
					"\rUploading (State UPLOADING) [100%%]\n" +
					"\t%s kb/s, %d blocksize, %d%% transfer usage,\n" +
					"\t%d%% block compression ratio, %d%% overall compression\n", 
					uploadSpeed, 
					params.getBlockSize(), 
					(packets != 0) ? (rawLength * 100L / (params.getMaxPacketSize() * packets)) : 0L, 
					(blocks != 0) ? ((100L * compressedBlocks) / blocks) : 0L, 
					(file.length() != 0) ? (100L - (rawLength * 100L / file.length())) : 0L);
			
			System.out.println("Finishing upload (State IDLE)");
			System.out.flush();
			
			sytemex.uploadFinish();
		} finally {
			input.close();
		}
		
	}
	
	/**
	 * Returns the LZO1X-1 output length, or 0 whenever compression reports an error, throws, or is
	 * not smaller than the input; a fresh dictionary is allocated on every call.
	 */
	private static int compress(byte[] in, byte[] out, int sz) {
		int cerr;
		int[] dict = new int[131072];
		MInt outL = new MInt();
		
		try {
			cerr = MiniLZO.lzo1x_1_compress(in, sz,
					out, outL, dict);
			
			if (cerr != 0 || outL.v >= sz) {
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
		
		return outL.v;
	}

}
