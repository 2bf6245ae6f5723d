/*
 * Reads plain text into a dataset of word tokens and writes datasets back out as text. Output goes
 * either straight to an HTTP download response or to a uniquely named file under the configured
 * upload path. IData rows are written field by field, and other rows by toString. The file exports
 * share a private writer that returns the generated file name, which callers turn into a redirect,
 * an upload copy or an attach link. Headers and row endings depend on whether a non-empty
 * separator is given.
 */
package com.ralsarex.webframework.util.parser;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseFactory;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.util.file.FileMan;
import com.ralsarex.webframework.util.file.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SimpleParser
{
protected static Logger log = Logger.getLogger(SimpleParser.class);

public static IDataset importTxt(String file_path)
  throws Exception
{
  InputStream in = new FileInputStream(FileMan.getFile(file_path));
  return importTxt(in);
}

/**
 * Reads line by line until readLine returns null and skips blank lines. Each run of word
 * characters is added as a separate string, so the line "a-b c" adds "a", "b" and "c".
 */
public static IDataset importTxt(InputStream in)
  throws Exception
{
  IDataset dataset = new DatasetList();
  BufferedReader reader = new BufferedReader(new InputStreamReader(in));
  String linestr = null;
  do
  {
    linestr = reader.readLine();
    if (linestr == null) {
      break;
    }
    if (linestr.trim().length() == 0)
      continue;
    // every word on a non-blank line becomes one entry
    Pattern pattern = Pattern.compile("(\\w+)");
    Matcher matcher = pattern.matcher(linestr);
    while (matcher.find())
    {
      String group = matcher.group();
      dataset.add(group);
    }

  }
  while (linestr != null);

  reader.close();
  in.close();
  return dataset;
}

public static void exportTxt(BaseData bd, String txt, IDataset dataset)
  throws Exception
{
  exportTxt(bd, txt, dataset, null);
}

/**
 * Streams the dataset to the response as a download named txt. IData rows are written as
 * name=value; pairs. Entries are joined by the separator, or by a newline when the separator is
 * null or empty. Example: two rows with separator "|" give "row1|row2".
 */
public static void exportTxt(BaseData bd, String txt, IDataset dataset, String separator)
  throws Exception
{
  OutputStream out = FileMan.getOutputStreamByDown(bd.getResponse(), txt);

  OutputStreamWriter ow = new OutputStreamWriter(out);
  BufferedWriter bw = new BufferedWriter(ow);
  int datacnt = dataset.size();
  for (int i = 0; i < datacnt; i++) {
    Object data = dataset.get(i);
    if (data instanceof IData) {
      String[] names = ((IData)data).getNames();
      for (int j = 0; j < names.length; j++) {
        bw.write(names[j] + "=" + ((IData)data).get(names[j]) + ";");
      }
    }
    else {
      bw.write(data.toString());
    }
    // The i < datacnt - 1 check keeps the separator off the last entry, unlike the file writers
    // below.
    if (i < datacnt - 1)
      if ((separator == null) || ("".equals(separator)))
        bw.newLine();
      else {
        bw.write(separator);
      }
  }
  bw.flush();
  ow.close();
  out.close();
}

/**
 * Writes the file into the upload path for key "5", then redirects the browser to the attach
 * download, which presents the file under the name txt.
 */
public static void exportTxt(BaseData bd, String txt, IDataset dataset, String[] columnNames, String separator)
  throws Exception
{
  String filepath = Common.getInstance().getProperty("project/uploadpath") + "/" + FileMan.getUploadPath("5");
  String filename = exportTxt(dataset, columnNames, separator, filepath, false);
  bd.getResponse().sendRedirect(
    "attach?mode=down&file_source=temp&file_path=" + filepath + "/" + filename + "&file_name=" + txt);
}

/**
 * Returns the generated file name. With columnNames, only those fields are written, and missing
 * ones are written as empty strings. Without columnNames, each row's own names are used. Every
 * field is followed by a tab, so each row ends with a tab before its terminator.
 */
private static String exportTxt(IDataset dataset, String[] columnNames, String separator, String filepath, boolean uploadfile)
  throws Exception
{
  boolean hasColumnNameParam = false;
  if ((columnNames != null) && (columnNames.length > 0)) {
    hasColumnNameParam = true;
  }

  boolean hasSeparatorParam = false;
  if ((separator != null) && (!"".equals(separator))) {
    hasSeparatorParam = true;
  }

  String filename = BaseFactory.getUniqeName();
  File file = new File(filepath, filename);
  if (!file.exists()) {
    file.createNewFile();
  }
  FileWriter fw = new FileWriter(file);

  int datacnt = dataset.size();
  for (int i = 0; i < datacnt; i++) {
    Object data = dataset.get(i);
    if (data instanceof IData)
    {
      if (hasColumnNameParam) {
        // The header depends on i == 0, so if the first entry is not IData, no header is written
        // at all. A separator also turns the header off.
        if ((i == 0) && (!hasSeparatorParam)) {
          for (int j = 0; j < columnNames.length; j++) {
            fw.write(columnNames[j] + "\t");
          }
          fw.write("\r\n");
        }
        for (int j = 0; j < columnNames.length; j++)
          fw.write(((IData)data).get(columnNames[j], "") + "\t");
      } else {
        String[] names = ((IData)data).getNames();
        if ((i == 0) && (!hasSeparatorParam)) {
          for (int j = 0; j < names.length; j++) {
            fw.write(names[j] + "\t");
          }
          fw.write("\r\n");
        }
        for (int j = 0; j < names.length; j++) {
          fw.write(((IData)data).get(names[j], "") + "\t");
        }
      }
    }
    else {
      fw.write(data.toString());
    }

    // The terminator or separator follows every entry, including the last one.
    if (!hasSeparatorParam)
      fw.write("\r\n");
    else {
      fw.write(separator);
    }
  }

  fw.flush();
  fw.close();

  // The copy goes to the key "4" path, which is the path getSimpleLinkByImport links to.
  if (uploadfile) {
    String upload_path = Common.getInstance().getProperty("project/uploadpath") + "/" + FileMan.getUploadPath("4");

    FileUtil fileutil = new FileUtil();
    fileutil.uploadFile(new FileInputStream(file), upload_path + "/" + filename);
  }

  return filename;
}

/**
 * Unlike the shared writer, this writes the columnNames header first whenever columnNames is
 * non-empty, even when a separator is given. Non-IData entries also get a trailing tab. The file
 * goes under key "1", and the parameters bd and txt are not read.
 */
public static File writeTxt(BaseData bd, String txt, IDataset dataset, String[] columnNames, String separator)
  throws Exception
{
  boolean hasColumnNameParam = false;
  if ((columnNames != null) && (columnNames.length > 0)) {
    hasColumnNameParam = true;
  }

  boolean hasSeparatorParam = false;
  if ((separator != null) && (!"".equals(separator))) {
    hasSeparatorParam = true;
  }

  String filepath = Common.getInstance().getProperty("project/uploadpath") + "/" + FileMan.getUploadPath("1");
  String filename = BaseFactory.getUniqeName();
  File file = new File(filepath, filename);
  if (!file.exists()) {
    file.createNewFile();
  }
  FileWriter fw = new FileWriter(file);
  if (hasColumnNameParam) {
    for (int j = 0; j < columnNames.length; j++) {
      fw.write(columnNames[j] + "\t");
    }
    fw.write("\r\n");
  }

  int datacnt = dataset.size();
  for (int i = 0; i < datacnt; i++) {
    Object data = dataset.get(i);
    if (data instanceof IData) {
      // Without columnNames, a row writes its own fields.
      String[] names = hasColumnNameParam ? columnNames : ((IData)data).getNames();
      for (int j = 0; j < names.length; j++) {
        fw.write(((IData)data).get(names[j], "") + "\t");
      }
    } else {
      fw.write(data.toString() + "\t");
    }

    if (!hasSeparatorParam)
      fw.write("\r\n");
    else {
      fw.write(separator);
    }
  }
  fw.flush();
  fw.close();
  return file;
}

/**
 * The returned name is the file_id that getSimpleLinkByImport expects, because the uploaded copy
 * keeps that name.
 */
public static String writeTxtByImport(BaseData bd, String txt, IDataset dataset, String[] columnNames, String separator)
  throws Exception
{
  String filepath = Common.getInstance().getProperty("project/uploadpath") + "/" + FileMan.getUploadPath("5");
  return exportTxt(dataset, columnNames, separator, filepath, true);
}

/**
 * Both the display name and the path are escaped, so a name such as a&b appears as a&amp;b. The
 * link opens in the printframe target with file_source=domain.
 */
public static String getSimpleLinkByImport(String file_id, String file_name) throws Exception {
  String name = escapeHtml(file_name);
  return "<a href='attach?file_name=" + name + "&file_path=" + escapeHtml(Common.getInstance().getProperty("project/uploadpath") + "/" + FileMan.getUploadPath("4") + "/" + file_id) + "&file_source=domain' target='printframe'>" + name + "</a>";
}

/**
 * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b". A null input returns null.
 */
private static String escapeHtml(String value) {
  if (value == null) {
    return null;
  }
  StringBuilder sb = new StringBuilder(value.length());
  for (int i = 0; i < value.length(); i++) {
    char c = value.charAt(i);
    switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
    }
  }
  return sb.toString();
}
}
