/*
 * Replays recorded request files against a running agent as a test client, one file per
 * connection, in numeric order of their file-name prefix. execute builds the sorted file list,
 * then for each file connects, substitutes placeholders, writes the text and waits until MyHandler
 * reports a response or one minute passes. MyHandler pulls the session ID out of the first
 * response it parses, and execute then pastes that ID into later requests in place of SESSION_ID.
 * The sender thread and the Netty I/O thread share sessionID and isSessionSet, guarded by rwLock,
 * and hand off each response through lock and condition.
 */
package com.dratelio.laptopagent.vtsmock;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.util.CharsetUtil;

public final class VTSMock {

	private static Logger logger = Utility.getLogger(VTSMock.class);

	/**
	 * Read from configuration and parsed when the class loads, so a non-numeric value stops the
	 * class from initialising.
	 */
	private static final int SOCKET_PORT = Integer
			.valueOf(EntityFactory.getConfProperties().getAgentPortNumber());

	private static final String AGENT_HOST = Utility.getConfigProperties().getProperty("AGENT.HOST");

	private CustomComparator comparator = null;

	/**
	 * Written to the temporary log file that request 7 points the agent at through the
	 * FILE_TO_ENCRYPT placeholder.
	 */
	private static final String LOGFILE_CONTENT = "The content of the file is going to encrypted and persisted in the same file.";
	public VTSMock() {
		comparator = new CustomComparator();
	}
	
	/**
	 * Set once by MyHandler under the write lock and read by execute under the read lock.
	 */
	private volatile String sessionID = null;
	
	/**
	 * Stops MyHandler from parsing further responses for a session ID once one has been stored.
	 */
	private volatile boolean isSessionSet = false;
	
	private ReadWriteLock rwLock = new ReentrantReadWriteLock();
	
	private ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Paired with lock so the sending thread can sleep until MyHandler signals that a response
	 * arrived.
	 */
	private Condition condition = lock.newCondition();

	public static void main(String[] args) {
		new VTSMock().execute();
	}

	public void execute() {
		try {
			ArrayList<String> dirFiles = new ArrayList<String>();
			/*
			 * Read Directory
			 */
			File file = new File("resource" + File.separator + "mockMessages"
					+ File.separator + "vtsMessage");
			File createdFile = null;
			String[] fileNames = file.list();
			for (int j = 0; j < fileNames.length; j++) {
				// Only names whose text before the first underscore parses as a number are kept,
				// so the comparator can order them numerically.
				if (fileNames[j].contains("_")) {
					try {
						Float.parseFloat(fileNames[j].substring(0, (fileNames[j]
								.indexOf('_'))));
						dirFiles.add(fileNames[j]);
					} catch (NumberFormatException e) {
						logger.error(e);
					}
				}
			}

			// Numeric ordering puts 9.2_x before 10_y, whereas plain string ordering would put
			// 10_y first.
			Collections.sort(dirFiles, comparator);

			ClientBootstrap bootstrap = new ClientBootstrap(
					new NioClientSocketChannelFactory());

			bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
				public ChannelPipeline getPipeline() throws Exception {
					return Channels.pipeline(new ChannelHandler[] {
							new StringDecoder(CharsetUtil.UTF_8),
							new StringEncoder(CharsetUtil.UTF_8),
							new MyHandler() });
				}
			});

			// To set up the options to enable constant streaming of data in
			// single TCP/IP pipe.
			bootstrap.setOption("tcpNoDelay", true);
			bootstrap.setOption("keepAlive", true);

			for (String fileName : dirFiles) {
				File newFile = new File(fileName);
				if (newFile.getName().contains("xml")) {

					String processFile = "resource" + File.separator
							+ "mockMessages" + File.separator + "vtsMessage"
							+ File.separator + newFile.getName();

					logger.info(processFile);
					ChannelFuture channelFuture = bootstrap
							.connect(new InetSocketAddress(AGENT_HOST, SOCKET_PORT));
					// The write below needs a connected channel, so the loop blocks until the
					// connect attempt finishes.
					channelFuture.awaitUninterruptibly();
					FileInputStream stream = new FileInputStream(processFile);
					FileChannel fc = stream.getChannel();
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY,
							0, fc.size());
					String input = CharsetUtil.UTF_8.decode(bb).toString();
					if (newFile.getName().equals("7_postNotificationRequest.xml")) {
						createdFile = new File(recreateLog());
						input = input.replace("FILE_TO_ENCRYPT",
								createdFile.getAbsolutePath());
					}
					
					// The create-session request is sent as written; every other file gets the
					// stored session ID in place of SESSION_ID once one is known.
					if(isSessionSet && !"1_CreateSession.xml".equals(newFile.getName())) {
						rwLock.readLock().lock();
						try {
							input = (input.replaceAll("SESSION_ID", sessionID));
						} finally {
							rwLock.readLock().unlock();
						}
					}
					
					// From this file on, MyHandler no longer tries to read a session ID from
					// responses.
					if(newFile.getName().equals("9.2_forgotPassword.xml")) {
						isSessionSet = true;
					}
					// The lock is held from the write until await releases it, and MyHandler must
					// take the same lock to signal, so a fast response cannot be signalled before
					// the wait begins. The await's return value is ignored, so a timeout is
					// treated like a response.
					lock.lock();
					try {
						logger.info("Request : " + input);
						channelFuture.getChannel().write(input);
						// Wait for the response handler to signal, at most one minute
						condition.await(1, TimeUnit.MINUTES);
					} catch (InterruptedException e) {
						logger.info("Thread intreptted error");
					} finally {
						lock.unlock();
					}
					
					// The temporary file lives only until request 7 has been answered or has timed
					// out.
					if ("7_postNotificationRequest.xml".equals(newFile.getName())
							&& createdFile.exists()) {
							createdFile.delete();
					}
					stream.close();
					// Each request file uses its own connection, closed after its response.
					channelFuture.getChannel().close();
				}
			}

			bootstrap.releaseExternalResources();

		} catch (UnknownHostException e) {
			logger.error("Error in VTS Mock : " + e.getMessage());
		} catch (IOException e) {
			logger.error("Error in VTS Mock : " + e.getMessage());
		}
	}

	/**
	 * Names without an underscore or with a non-numeric prefix compare as greater, returning 1
	 * whichever side is bad.
	 */
	public class CustomComparator implements Comparator<String> {
		@Override
		public final int compare(String s1, String s2) {
			Float x1 = null;
			Float x2 = null;
			try {
				x1 = Float.parseFloat(s1.substring(0, (s1.indexOf('_'))));
				x2 = Float.parseFloat(s2.substring(0, (s2.indexOf('_'))));
			} catch (NumberFormatException e) {
				return 1;
			} catch (IndexOutOfBoundsException e) {
				return 1;
			}
			return x1.compareTo(x2);
		}
	}

	/**
	 * Overwrites LogFile.xml in the working directory with fixed text and returns its absolute
	 * path; on a write error it logs and still returns the path.
	 */
	public static String recreateLog() {
		File file = new File("LogFile.xml");
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
			out.write(LOGFILE_CONTENT.getBytes());
			out.flush();
			out.close();
		} catch (IOException e) {
			logger.error("Error in VTS Mock : " + e.getMessage());
		}
		return file.getAbsolutePath();
	}

	public class MyHandler extends SimpleChannelHandler {
		
		public final void messageReceived(ChannelHandlerContext ctx, MessageEvent event) {
			try {

				String xml = (String) event.getMessage();
				System.out.println(xml);
				logger.info("Response : " + xml);
				// Checking sessionID again under the write lock means only the first parsed
				// response sets the ID, even if two responses race here.
				if(!isSessionSet) {
					rwLock.writeLock().lock();
					try {
						if(sessionID == null) {
					    	XMLMessage message = EntityFactory.getMessageProcesser().parseMessage
					    			(new ByteArrayInputStream(xml.getBytes()));
					    	sessionID = message.getHeaderResponse().getParams().getSessionID();
					    	isSessionSet = true;
					    }
					} finally {
						rwLock.writeLock().unlock();
					}
				} 
				// Signalled after every response, including ones not used for the session ID, so
				// execute moves on to the next file.
				lock.lock();
				try {
					condition.signalAll();
				} finally {
					lock.unlock();
				}
				
			} catch (Exception ex) {
				logger.error("Error in VTS Mock : " + ex.getMessage());
			}
		}

		public final void exceptionCaught(ChannelHandlerContext ctx,
				ExceptionEvent e) throws Exception {
			e.getCause().printStackTrace();
		}
	}

	public CustomComparator getComparator() {
		return comparator;
	}
}
