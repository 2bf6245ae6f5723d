/*
 * Sends serializable objects to a JMS queue chosen by catalog. The constructor builds a JNDI
 * environment whose provider address comes from common.getCacheProvider and whose credentials come
 * from jms/<catalog>/username and jms/<catalog>/password. It then resolves the factory and queue
 * named in configuration and creates a non-transacted, auto-acknowledging session and a sender.
 * send wraps each object in a new ObjectMessage, and close releases the sender, session,
 * connection and context.
 */
package com.ralsarex.appframework.message;

import com.ralsarex.appframework.common.Common;

import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class MessageSender{
	protected Logger log;
	protected Common common;
	protected Context ctx;
	protected QueueConnection conn;
	protected QueueSession session;
	protected QueueSender sender;
	
	public MessageSender(String catalog) throws Exception{
		log = Logger.getLogger(getClass());
		common = Common.getInstance();
		
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,"weblogic.jndi.WLInitialContextFactory");
        // The provider address is the t3 scheme followed by whatever getCacheProvider returns for
        // this catalog.
        env.put(Context.PROVIDER_URL,"t3://"+common.getCacheProvider(catalog));
        env.put(Context.SECURITY_PRINCIPAL,common.getConfig("jms/"+catalog+"/username"));
		env.put(Context.SECURITY_CREDENTIALS,common.getConfig("jms/"+catalog+"/password"));
		
		//get jndi name
		String conn_name = common.getConfig("jms/"+catalog+"/connection_factory");
		String queue_name = common.getConfig("jms/"+catalog+"/queue");
		ctx = new InitialContext(env);
		
		try{
			if(log.isDebugEnabled()) log.debug("jms sender->get connection factory: " + conn_name);
			QueueConnectionFactory factory = (QueueConnectionFactory)ctx.lookup(conn_name);
			conn = factory.createQueueConnection();
			session = conn.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
			
			if(log.isDebugEnabled()) log.debug("jms sender->get queue: " + queue_name);
			Queue queue = (Queue)ctx.lookup(queue_name);
			sender = session.createSender(queue);
		}catch(Exception e){
			// the caller gets no object to close
			close();
			throw e;
		}
	}
	
	public void send(Object object)throws Exception{
		ObjectMessage message = session.createObjectMessage();
		// An object that is not Serializable fails here with ClassCastException, before anything
		// is sent; the session is non-transacted, so the send needs no commit.
		message.setObject((Serializable)object);
		if(log.isDebugEnabled()) log.debug("jms send object");
		sender.send(message);
	}
	
	/**
	 * Resources close in reverse order of creation; the null checks allow a call after a
	 * constructor that failed partway.
	 */
	public void close() throws Exception{
		if(sender != null){
			sender.close();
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
