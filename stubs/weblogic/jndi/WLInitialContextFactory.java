// Stand-in for WebLogic's JNDI factory, handing on to ActiveMQ 5; see the class comment.
package weblogic.jndi;

import com.ralsarex.appframework.common.Common;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

/**
 * Stand-in for WebLogic's JNDI factory (weblogic.jndi.WLInitialContextFactory), which
 * MessageSender names with a t3://host:port provider. It hands on to ActiveMQ 5's JNDI factory:
 * the broker address comes from the setting jms/broker/url (e.g. tcp://127.0.0.1:61616), not
 * from the t3 URL. Names are ActiveMQ's: "QueueConnectionFactory" and "dynamicQueues/NAME".
 * Object messages are opened only for the packages in org.apache.activemq.SERIALIZABLE_PACKAGES;
 * when that is unset, java.lang, java.util, ActiveMQ's own and com.ralsarex are allowed.
 */
public class WLInitialContextFactory extends ActiveMQInitialContextFactory
{
	public static final String SERIALIZABLE_PACKAGES = "org.apache.activemq.SERIALIZABLE_PACKAGES";

	public Context getInitialContext(Hashtable environment) throws NamingException
	{
		if(System.getProperty(SERIALIZABLE_PACKAGES) == null)
		{
			System.setProperty(SERIALIZABLE_PACKAGES, "java.lang,java.util,org.apache.activemq,com.ralsarex");
		}
		Hashtable env = new Hashtable();
		if(environment != null)
		{
			env.putAll(environment);
		}
		String url = null;
		try
		{
			url = Common.getInstance().getProperty("jms/broker/url");
		}
		catch(Exception e)
		{
			throw new NamingException(e.toString());
		}
		if(url == null)
		{
			throw new NamingException("setting jms/broker/url not found");
		}
		// This replaces any PROVIDER_URL the caller gave, unlike WebLogic's factory, which
		// connects to that t3 URL.
		env.put(Context.PROVIDER_URL, url);
		return super.getInitialContext(env);
	}
}
