/*
 * Runs one sequence of FileUtil calls twice: create nested folders, upload, retrieve, stream,
 * write and read back an object, delete a file and remove folders. The first run uses the local
 * upload area; the second goes through FTP to an Apache FtpServer started for the test with the
 * host, port and account from the fileman/ftp configuration. The FTP test also checks failures: a
 * missing file reads as null, while a refused upload or object write throws IOException. Each test
 * removes what it created, and the finally block stops the server and deletes its temporary home
 * even after a failed assertion.
 */
package com.ralsarex.webframework.util.file;

import static org.junit.Assert.*;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.tapestry.BaseContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.Test;

/**
 * FileUtil in local mode (fileman/default=simple) and in FTP mode (the "ftp" configuration,
 * fileman/ftp/*) against an Apache FtpServer on 127.0.0.1.
 */
public class FileUtilTest {

	private final Common common = Common.getInstance();

	@Test
	public void localMode() throws Exception {
		// Local mode takes a full path under the project upload path, while FTP mode takes a path
		// relative to the FTP user's home.
		String dir = common.getProperty("project/uploadpath") + "/" + FileMan.getUploadPath("5") + "/fileutil-test";
		// Clears a folder left by an interrupted run so createDirectory starts from nothing.
		FileMan.removeDirectory(dir, true);
		exercise(new FileUtil(), dir);
		assertFalse(new File(dir).exists());
	}

	@Test
	public void ftpMode() throws Exception {
		File home = Files.createTempDirectory("ftphome").toFile();
		FtpServer server = startFtpServer(home);
		try
		{
			// The configuration name "ftp" selects FTP mode; the no-argument constructor used in
			// localMode gives local mode.
			exercise(new FileUtil("ftp"), "fileutil-test");
			// Checked directly on the server's disk to confirm the remote removal took effect.
			assertFalse(new File(home, "fileutil-test").exists());
			// a failed transfer is logged and reads as null
			assertNull(new FileUtil("ftp").readObject("no/such/file"));
			// a write the server refuses (no such folder) throws
			try
			{
				// The parent folders no/such do not exist on the server, so the store is refused.
				new FileUtil("ftp").uploadFile(new ByteArrayInputStream("hello".getBytes("UTF-8")), "no/such/x.txt");
				fail("uploadFile");
			}
			catch (IOException e)
			{
			}
			try
			{
				new FileUtil("ftp").writeObject("no/such/FLOW1", new DataMap());
				fail("writeObject");
			}
			catch (IOException e)
			{
			}
		}
		finally
		{
			server.stop();
			FileMan.removeDirectory(home.getPath(), true);
		}
	}

	/** The same calls in both modes; a BaseContext travels as BaseFlow stores it for a delayed flow. */
	private void exercise(FileUtil fu, String dir) throws Exception {
		// Creates both levels, a and a/b, in one call.
		assertTrue(fu.createDirectory(dir + "/a/b"));
		fu.uploadFile(new ByteArrayInputStream("hello".getBytes("UTF-8")), dir + "/a/x.txt");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fu.retrieveFile(out, dir + "/a/x.txt");
		assertEquals("hello", out.toString("UTF-8"));
		// getFileStream must yield the same bytes as retrieveFile.
		assertEquals("hello", read(fu.getFileStream(dir + "/a/x.txt")));

		BaseContext ctx = new BaseContext();
		ctx.setAttribute("STAFF_ID", "SUPERUSR");
		IData flowParam = new DataMap();
		flowParam.put("CONTEXT", ctx);
		// The map holding a BaseContext must come back with the context and its STAFF_ID intact.
		fu.writeObject(dir + "/a/FLOW1", flowParam);
		IData back = (IData) fu.readObject(dir + "/a/FLOW1");
		assertEquals("SUPERUSR", ((BaseContext) back.get("CONTEXT")).getStaffId());

		assertTrue(fu.deleteFile(dir + "/a/x.txt"));
		// A second delete of the same file returns false instead of throwing.
		assertFalse(fu.deleteFile(dir + "/a/x.txt"));
		// not empty: only the recursive form removes it
		assertFalse(fu.removeDirectory(dir));
		// The folder still holds a/b and FLOW1 here, which is why the plain form fails and only
		// the recursive form succeeds.
		assertTrue(fu.removeDirectory(dir, true));
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileMan.writeInputToOutput(in, out);
		return out.toString("UTF-8");
	}

	/**
	 * Starts an in-process server with one user whose home is the temporary folder and who has
	 * write permission, so uploads, folder creation and deletes can succeed.
	 */
	private FtpServer startFtpServer(File home) throws Exception {
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(common.getConfig("fileman/ftp/server"));
		// Host and port come from the same fileman/ftp keys that FileUtil("ftp") reads, so the
		// client reaches this server.
		listener.setPort(Integer.parseInt(common.getConfig("fileman/ftp/port")));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName(common.getConfig("fileman/ftp/username"));
		user.setPassword(common.getConfig("fileman/ftp/password"));
		user.setHomeDirectory(home.getPath());
		List auths = new ArrayList();
		auths.add(new WritePermission());
		user.setAuthorities(auths);
		users.save(user);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}
}
