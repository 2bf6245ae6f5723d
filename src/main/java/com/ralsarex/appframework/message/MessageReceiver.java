/*
 * Opens a JMS queue receiver for a named catalog and hands arriving messages to a listener. The
 * constructor resolves the connection factory and queue from the configuration keys
 * jms/<catalog>/connection_factory and jms/<catalog>/queue, then builds a non-transacted,
 * auto-acknowledging session and a receiver. receive registers the listener and starts delivery,
 * and close releases everything.
 */
package com.ralsarex.appframework.message;

import com.ralsarex.appframework.common.Common;

import java.util.Hashtable;

import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class MessageReceiver{
	protected Logger log;
	protected Common common;
	protected Context ctx;
	protected QueueConnection conn;
	protected QueueSession session;
	protected QueueReceiver receiver;
	
	public MessageReceiver(String catalog) throws Exception{
		log = Logger.getLogger(getClass());
		common = Common.getInstance();
		
		// With no entries, InitialContext falls back to its default environment.
		Hashtable env = new Hashtable();
		
		//get jndi name
		String conn_name = common.getConfig("jms/"+catalog+"/connection_factory");
		String queue_name = common.getConfig("jms/"+catalog+"/queue");
		ctx = new InitialContext(env);
		
		try{
			if(log.isDebugEnabled()) log.debug("jms receiver->get connection factory: " + conn_name);
			QueueConnectionFactory factory = (QueueConnectionFactory)ctx.lookup(conn_name);
			conn = factory.createQueueConnection();
			session = conn.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
			
			if(log.isDebugEnabled()) log.debug("jms receiver->get queue: " + queue_name);
			Queue queue = (Queue)ctx.lookup(queue_name);
			receiver = session.createReceiver(queue);
		}catch(Exception e){
			// the caller gets no object to close
			close();
			throw e;
		}
	}
	
	public void receive(MessageListener listener)throws Exception{
		// The listener is set before conn.start(), since a stopped connection delivers no
		// messages.
		receiver.setMessageListener(listener);
		if(log.isDebugEnabled()) log.debug("jms receiver start");
		conn.start();
	}
	
	/**
	 * Resources close in reverse order of creation; the null checks let this run after a
	 * constructor that failed partway.
	 */
	public void close() throws Exception{
		if(receiver != null){
			receiver.close();
		}
		if(session != null){
			session.close();
		}
		if(conn != null){
			conn.close();
		}
		if(ctx != null){
			ctx.close();
		}
	}
}
