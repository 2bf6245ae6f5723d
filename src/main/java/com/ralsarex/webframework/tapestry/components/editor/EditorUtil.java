/*
 * Turns editor HTML into display HTML by replacing each block enclosed in <P>[code]</P> and
 * <P>[/code]</P> paragraphs with a styled code box. For each block it counts the line breaks to
 * build a numbered list. It then runs three regex passes over the code text in a fixed order:
 * block comments, line comments, then quoted strings, each wrapped in a span. Text outside code
 * blocks is copied unchanged.
 */
package com.ralsarex.webframework.tapestry.components.editor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditorUtil {

    /**
     * 解析编辑器内容
     */
    public static String getParsedContent(String content){
        // Null and empty input both yield an empty string, so callers never receive null.
        if(content == null || "".equals(content)){
            return "";
        }
        StringBuffer contentstr=new StringBuffer();
        //内容按code的段落进行分组，成为一组组的block
        Pattern pattern = Pattern.compile("(<P>\\[code\\]</P>.*?<P>\\[/code\\]</P>)",Pattern.DOTALL);
        // The pattern is non-greedy and uses DOTALL, so each opening marker pairs with the nearest
        // closing marker even across newlines, and two blocks in one text give two matches rather
        // than one.
        Matcher matcher = pattern.matcher(content);
        //正则查找每一个block并替换为解析好的结果
        while(matcher.find()){
            // The fixed-length cut below drops the 13-character opening marker and the
            // 14-character closing marker, which leaves only the code between them.
            String codegroup = matcher.group();
            //剔除<P>[code]</P>和<P>[/code]</P>
            String codecont= codegroup.substring("<P>[code]</P>".length(), codegroup.length()-"<P>[/code]</P>".length());
            StringBuffer parsestr=new StringBuffer();
            //代码规范包
            parsestr.append("<div class=\"c_code x_clear\"><div class=\"x_fix\">");
            //应用正则表达式分行
            parsestr.append("<div class=\"body2 x_clear\">");
            parsestr.append("<div class=\"rowNum\">");
            parsestr.append("<ol>");
            int rownum=1;  //行号
            // Each <BR> or closing </P> counts as one line, so <P>a<BR>b</P> yields the numbers 1
            // and 2. The match is case-sensitive, so lowercase tags are not counted.
            Pattern linepattern = Pattern.compile("(<BR>|</P>)");
            Matcher linematcher = linepattern.matcher(codecont);
            while(linematcher.find()){
                parsestr.append("<li>"+rownum+"</li>") ;	// 输出行数
                rownum++;
            }
            parsestr.append("</ol>");
            parsestr.append("</div>");  
            //处理代码中的注释
            StringBuffer codestr=new StringBuffer();
            // Without DOTALL the dot stops at a raw line terminator, so a block comment is only
            // marked when it contains no newline character.
            Pattern syntaxpattern = Pattern.compile("(/\\*.*?\\*/)");
            Matcher syntaxmatcher = syntaxpattern.matcher(codecont);
            while(syntaxmatcher.find()){
                String syntaxgroup=syntaxmatcher.group();
                // Quote characters inside a comment are swapped for other characters so that the
                // string pass at the end does not wrap part of a comment in a value span.
                syntaxgroup=syntaxgroup.replace('"', (char)8220);
                syntaxgroup=syntaxgroup.replace('\'', (char)8216);
                // quoteReplacement keeps any $ or backslash in the code from being read as a group
                // reference.
                syntaxmatcher.appendReplacement(codestr, Matcher.quoteReplacement("<span class=gMark>"+syntaxgroup+"</span>"));
            }
            syntaxmatcher.appendTail(codestr);
            // A line comment runs up to the next <BR> or </P>, so the line break itself ends up
            // inside the span.
            syntaxpattern = Pattern.compile("(//.*?<BR>)|(//.*?</P>)");
            syntaxmatcher = syntaxpattern.matcher(codestr);
            // The matcher above keeps reading the buffer filled by the block-comment pass, so
            // reassigning codestr here starts a fresh output without disturbing that input.
            codestr=new StringBuffer();
            while(syntaxmatcher.find()){
                String syntaxgroup=syntaxmatcher.group();
                syntaxgroup=syntaxgroup.replace('"', (char)8220);
                syntaxgroup=syntaxgroup.replace('\'', (char)8216);
                syntaxmatcher.appendReplacement(codestr, Matcher.quoteReplacement("<span class=gMark>"+syntaxgroup+"</span>"));
            }
            syntaxmatcher.appendTail(codestr);
            // The gMark spans written above have an unquoted class value, so this pass finds no
            // quotes in them. It wraps each double- or single-quoted run in a value span.
            syntaxpattern = Pattern.compile("(\".*?\")|('.*?')");
            syntaxmatcher = syntaxpattern.matcher(codestr);
            codestr=new StringBuffer();
            while(syntaxmatcher.find()){
                String syntaxgroup=syntaxmatcher.group();
                syntaxmatcher.appendReplacement(codestr, Matcher.quoteReplacement("<span class=\"value\">"+syntaxgroup+"</span>"));
            }  
            syntaxmatcher.appendTail(codestr);
            parsestr.append("<div class=\"body3\">");
            parsestr.append("<span class=\"java\">");
            parsestr.append(codestr);
            parsestr.append("</span>");
            parsestr.append("</div>");
            parsestr.append("</div>");
            parsestr.append("</div></div>");
            matcher.appendReplacement(contentstr, Matcher.quoteReplacement(parsestr.toString()));
        }
        // An empty buffer means no code block matched, so the input is returned as it is.
        // Otherwise appendTail adds the text after the last block.
        if(contentstr.length()!=0){
            matcher.appendTail(contentstr);
        }else{
            contentstr.append(content);
        }
        return contentstr.toString();
    }
}
