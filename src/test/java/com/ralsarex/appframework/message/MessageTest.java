/*
 * Sends one IData through an embedded ActiveMQ broker, from MessageSender to MessageReceiver on
 * the persistdata destination, and checks that it arrives intact, Chinese text included.
 * startBroker is public because PersistObjectTest also needs a broker at the configured address.
 */
package com.ralsarex.appframework.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageTest
{
	static BrokerService broker;

	/** an embedded broker at the address of jms/broker/url */
	public static BrokerService startBroker() throws Exception
	{
		// The broker is non-persistent and has JMX off, so it keeps messages in memory and
		// registers no MBeans. A name unique to each call lets a second broker start in the same
		// JVM.
		BrokerService b = new BrokerService();
		b.setPersistent(false);
		b.setUseJmx(false);
		b.setBrokerName("flowtest" + System.nanoTime());
		// The broker listens on the URL from jms/broker/url, the property read under that name, so
		// the sender and receiver reach it without extra setup.
		b.addConnector(Common.getInstance().getProperty("jms/broker/url"));
		b.start();
		// Waiting here makes the broker accept connections before the test sends anything.
		b.waitUntilStarted();
		return b;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		broker = startBroker();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		broker.stop();
	}

	@Test
	public void senderReachesReceiverThroughBroker() throws Exception
	{
		// The listener runs on a JMS thread; the array carries its value out and the latch signals
		// that a message arrived.
		final IData[] got = new IData[1];
		final CountDownLatch latch = new CountDownLatch(1);
		MessageReceiver receiver = new MessageReceiver("persistdata");
		receiver.receive(new MessageListener()
		{
			public void onMessage(Message message)
			{
				try
				{
					got[0] = (IData) ((ObjectMessage) message).getObject();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// The latch counts down even when getObject fails, so a bad message fails quickly
				// at the assertions instead of waiting out the timeout.
				latch.countDown();
			}
		});
		MessageSender sender = new MessageSender("persistdata");
		IData data = new DataMap();
		data.put("ID", "msg-1");
		data.put("VALUE", "中文内容");
		sender.send(data);
		sender.close();
		try
		{
			// await returns false after 10 s, which fails the test, and the receiver is closed
			// either way.
			assertTrue(latch.await(10, TimeUnit.SECONDS));
		}
		finally
		{
			receiver.close();
		}
		assertEquals("msg-1", got[0].get("ID"));
		assertEquals("中文内容", got[0].get("VALUE"));
	}
}
