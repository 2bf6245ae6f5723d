package com.ralsarex.webframework.util.net;

import static org.junit.Assert.*;

import com.ralsarex.appframework.common.Common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * TelnetUtil.execute against a telnet server on loopback that talks like a Debian telnetd
 * login: "login:", "Password:", a "Last login:" line (none on a first login), then a shell
 * answering each line with its output and a "$" prompt.
 */
public class TelnetUtilTest {

	/** Runs execute("echo hello") against one login; gives its result (or what it threw) and the lines the shell got. */
	private String[] execute(final String lastLogin, final boolean hangUp) throws Exception {
		Common common = Common.getInstance();
		final String user = common.getConfig("telnet/local/user");
		final String passwd = common.getConfig("telnet/local/passwd");
		// Backlog 1 on the configured address and port, which TelnetUtil("local") connects to. The
		// port must be free.
		final ServerSocket server = new ServerSocket(Integer.parseInt(common.getConfig("telnet/local/port")), 1,
				InetAddress.getByName(common.getConfig("telnet/local/server")));
		final String[] commands = new String[1];
		Thread shell = new Thread() {
			public void run() {
				try
				{
					Socket socket = server.accept();
					// Both this timeout and join(10000) below bound the test if the client stalls.
					socket.setSoTimeout(10000);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					OutputStream out = socket.getOutputStream();
					out.write("\r\nDebian GNU/Linux 12\r\nvm login: ".getBytes("UTF-8"));
					boolean ok = user.equals(in.readLine());
					out.write("Password: ".getBytes("UTF-8"));
					// The password is read even after a wrong user, so the client always sees both
					// prompts.
					ok = passwd.equals(in.readLine()) && ok;
					if (ok)
					{
						String prompt = user + "@vm:~$ ";
						// lastLogin is empty or one whole line ending in \r\n. Either way it comes
						// before the first prompt.
						out.write(("\r\n" + lastLogin + prompt).getBytes("UTF-8"));
						String line;
						StringBuffer seen = new StringBuffer();
						while ((line = in.readLine()) != null)
						{
							seen.append(line).append(';');
							// The first command is recorded, then the socket closes with no output
							// and no prompt.
							if (hangUp)
								break;
							String output = line.startsWith("echo ") ? line.substring(5) : "-bash: " + line + ": command not found";
							out.write((output + "\r\n" + prompt).getBytes("UTF-8"));
						}
						commands[0] = seen.toString();
					}
					socket.close();
				}
				catch (Exception e)
				{
					// The exception text replaces the recorded lines, so the assertions on run[1]
					// show it.
					commands[0] = e.toString();
				}
			}
		};
		shell.start();
		try
		{
			String result;
			try
			{
				result = new TelnetUtil("local").execute("echo hello");
			}
			catch (Exception e)
			{
				result = e.toString();
			}
			// Joining before reading commands[0] makes the shell thread's write visible once it
			// has ended.
			shell.join(10000);
			return new String[] { result, commands[0] };
		}
		finally
		{
			server.close();
		}
	}

	/** The command goes to the prompt that ends the login; a "Last login:" line is no second login prompt. */
	@Test(timeout = 20000)
	public void executeReturnsCommandOutput() throws Exception {
		String[] run = execute("Last login: Sat Dec 12 15:20:27 UTC 2026 from localhost on pts/0\r\n", false);
		assertTrue(run[0], run[0].startsWith("$ hello\r\n"));
		assertEquals("echo hello;", run[1]);
		run = execute("", false);
		assertTrue(run[0], run[0].startsWith("$ hello\r\n"));
		assertEquals("echo hello;", run[1]);
	}

	/** A server that hangs up before the next prompt ends execute with an EOFException. */
	@Test(timeout = 20000)
	public void hangUpBeforePromptThrows() throws Exception {
		String[] run = execute("", true);
		assertTrue(run[0], run[0].startsWith("java.io.EOFException"));
		assertEquals("echo hello;", run[1]);
	}
}
