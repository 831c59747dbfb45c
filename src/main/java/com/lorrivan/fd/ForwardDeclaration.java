/*
 * Scans every .h file under a root directory for class definitions and writes forwarddecl.h with a
 * forward declaration for each, grouped by namespace. parse walks the tree and reads each header
 * one character at a time: skip blanks out comments, literals and #if 0 blocks, and words gather
 * until a '{'. At that brace the words become a Decl pushed on a per-file stack, and each '}' pops
 * one. A popped class that is not nested in another class goes into the shared map under its
 * namespace path, which output then prints, so parse must run first.
 */
package com.lorrivan.fd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ForwardDeclaration {
	
	private String rootDir;
	private String outputFileName;
	
	public static void main(String[] args) throws Exception {
		
		if (args.length != 2) {
			System.err.println("usage: java -jar forwarddecl.jar <root path> <output path>");
			System.exit(-1);
		}
		
		ForwardDeclaration fd = new ForwardDeclaration();
		fd.setRootDir(args[0]);
		fd.setOutputFileName(args[1] + File.separator + "forwarddecl.h");
		fd.parse();
		fd.output();
	}
	
	/**
	 * Keys are the enclosing scope names joined by ':', as "a:b", or "" at global scope, and the
	 * TreeMap prints them in sorted order. Each list keeps classes in the order they close,
	 * repeats included.
	 */
	private Map<String, List<String>> map = new TreeMap<String, List<String>>();
	
	/**
	 * Matched against the lower-cased file name, so Resource.h is skipped too, as is earlier
	 * output.
	 */
	private static Map<String, Boolean> excludes = new HashMap<String, Boolean>();
	
	static {
		excludes.put("resource.h", true);
		excludes.put("forwarddecl.h", true);
	}
	
	public void setRootDir(String dir)
	{
		this.rootDir = dir;
	}
	
	public void setOutputFileName(String fileName)
	{
		this.outputFileName = fileName;
	}
	
	public void parse() throws IOException 
	{
		System.out.println("root dir: " + rootDir);
		System.out.println("output header file: " + outputFileName);
		File root = new File(rootDir);
		parse(root);
	}
	
	public void parse(File dir) throws IOException 
	{
		for (File file : dir.listFiles()) {
			if (file.isFile() && 
					file.getName().endsWith(".h") && 
					!excludes.containsKey(file.getName().toLowerCase())) {
				parse(file.getAbsolutePath());
			} else if (file.isDirectory()) {
				this.parse(file);
			}
		}
	}
	
	public void parse(String fileName) throws IOException 
	{
		Stack<Decl> stack = new Stack<Decl>();
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		List<String> list = new ArrayList<String>();
		StringBuilder curr = new StringBuilder();
		int ch;
		// split into whitespace-separated tokens; each '{' opens a scope built from the tokens before it
		while ((ch = in.read()) != -1) {
			// A skipped comment or literal comes back as ' ', which ends the current word.
			ch = this.skip(in, ch, curr);
			if (ch == '{') {
				printStack(stack);
				if (curr.length() > 0) list.add(curr.toString());
				curr = new StringBuilder();
				this.parse(list, stack);
				// The list is cleared only here, so words after a '}' or ';' stay in it, as in
				// "class A; class B". parse(list, stack) rejects any "class" followed by a ';'.
				list.clear();
			} else if (ch == '}') {
				printStack(stack);
				Decl decl = stack.pop();
				// The stack now holds only the enclosing scopes, which pushClass joins into the
				// path.
				if (decl.type == TYPE.CLASS) {
					this.pushClass(stack, decl);
				}
			} else if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
				if (curr.length() > 0) list.add(curr.toString());
				curr = new StringBuilder();
			} else {
				curr.append((char) ch);
			}
		}
		in.close();
	}
	
	// a comment, a string or character literal, or a block under #if 0 reads as a blank,
	// so that its braces open and close nothing
	private int skip(BufferedReader in, int ch, StringBuilder curr) throws IOException
	{
		in.mark(1);
		int next = ch == '/' ? in.read() : -1;
		if (next == '/') {
			for (int c = in.read(); c != '\n' && c != -1; c = in.read()) { }
		} else if (next == '*') {
			for (int prev = 0, c = in.read(); c != -1 && !(prev == '*' && c == '/'); prev = c, c = in.read()) { }
		} else if (ch == '"' || ch == '\'' && !this.inNumber(curr)) {
			for (int c = in.read(); c != ch && c != '\n' && c != -1; c = in.read()) {
				if (c == '\\') in.read();
			}
		} else if (ch == '#' && this.isIfZero(in)) {
			// the block ends at its own #else, #elif or #endif
			int depth = 0;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String directive = line.trim().replaceAll("^#\\s*", "#");
				if (directive.startsWith("#if")) {
					depth++;
				} else if (directive.startsWith("#endif") && depth > 0) {
					depth--;
				} else if (directive.startsWith("#el") && depth == 0 || directive.startsWith("#endif")) {
					break;
				}
			}
		} else {
			in.reset();
			return ch;
		}
		return ' ';
	}
	
	// whether the token so far ends in a number, as in 1'000, where a ' separates digits
	private boolean inNumber(StringBuilder curr)
	{
		int start = curr.length();
		while (start > 0 && Character.isLetterOrDigit(curr.charAt(start - 1))) start--;
		return start < curr.length() && Character.isDigit(curr.charAt(start));
	}
	
	// whether the directive after a '#' is "#if 0"
	private boolean isIfZero(BufferedReader in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		in.mark(256);
		for (int c = in.read(); c != '\n' && c != -1 && line.length() < 255; c = in.read()) {
			line.append((char) c);
		}
		in.reset();
		// "if 0" and "if 0 // off" match, but "ifdef", "if 00" and "if 0x0" do not.
		return line.toString().matches("(?s)\\s*if\\s+0\\b.*");
	}
	
	public void parse(List<String> list, Stack<Decl> stack) 
	{
		printList(list);
		Decl decl = new Decl();
		decl.type = TYPE.OTHER;
		
		// Scans from the end, so the keyword nearest the '{' wins, as "namespace b" in "class A;
		// namespace b".
		for (int i = list.size() - 1; i >= 0; --i) {
			// Rules out "enum class", a "class" as the last word, any "class" followed by a ';'
			// (such as "class A;"), and template classes.
			if (list.get(i).equals("class") && i + 1 < list.size() && (i == 0 || !list.get(i - 1).equals("enum"))
					&& !String.join(" ", list.subList(i + 1, list.size())).contains(";") && !this.isTemplate(list, i)) {
				decl.type = TYPE.CLASS;
				// the name is the head's last word before its base list or final, as in "class API Foo final : public Bar"
				String head = String.join(" ", list.subList(i + 1, list.size())).split("(?<!:):(?!:)")[0].trim().replaceAll("\\s+final$", "");
				// The colon split leaves "::" intact, so "A::B" stays whole and pushClass drops
				// it.
				decl.name = head.substring(head.lastIndexOf(' ') + 1);
				break;
			}
			if (list.get(i).equals("namespace")) {
				// an anonymous namespace has no name: it stays OTHER
				if (i + 1 < list.size()) {
					decl.type = TYPE.NAMESPACE;
					decl.name = list.get(i + 1);
				}
				break;
			}
		}
		
		// Every '{' pushes one entry, with OTHER for function bodies and the like, so each '}'
		// pops its own.
		stack.push(decl);
	}
	
	// whether the statement that the class at i starts in, as in "template<class T> class X", is a template
	private boolean isTemplate(List<String> list, int i)
	{
		int start = i;
		while (start > 0 && !list.get(start - 1).endsWith(";")) start--;
		return String.join(" ", list.subList(start, i)).matches(".*\\btemplate\\b.*");
	}
	
	// records a class under its enclosing namespace path; classes nested in another class are skipped,
	// also where defined outside it, as in "class A::B"
	public void pushClass(Stack<Decl> stack, Decl decl)
	{
		if (decl.name.contains("::")) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		// Index 0 is the outermost scope, and any class ancestor stops the class from being
		// recorded.
		for (int i = 0; i < stack.size(); i++) {
			Decl d = stack.get(i);
			if (d.type == TYPE.CLASS) {
				return;
			}
			if (i != 0) {
				sb.append(":");
			}
			sb.append(d.name);
		}
		String namespace = sb.toString();
		if (!map.containsKey(namespace)) {
			map.put(namespace, new ArrayList<String>());
		}
		map.get(namespace).add(decl.name);
	}
	
	public void output() throws IOException
	{
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outputFileName)));
		out.println("#ifndef FORWARDDECL_H_");
		out.println("#define FORWARDDECL_H_");
		out.println();
		for (String namespace : map.keySet()) {
			out.println("// " + namespace.replace(":", "::"));
			StringTokenizer tokens = new StringTokenizer(namespace, ":", false);
			while (tokens.hasMoreTokens()) {
				// Opens every path part on one line: "a:b" gives "namespace a {namespace b {" and
				// later "}}".
				out.print("namespace " + tokens.nextToken() + " {");
			}
			out.println();
			List<String> classes = map.get(namespace);
			for (String cn : classes) {
				out.println("class " + cn + ";");
			}
			tokens = new StringTokenizer(namespace, ":", false);
			while (tokens.hasMoreTokens()) {
				tokens.nextToken();
				out.print("}");
			}
			out.println();
			out.println();
		}
		out.println("#endif // FORWARDDECL_H_");
		out.close();
	}
	
	public void printList(List<String> list) 
	{
		for (int i = 0; i < list.size(); ++i) {
			System.out.print((i == 0 ? "" : " ") + list.get(i));
		}
		System.out.println();
	}
	
	public void printStack(Stack<Decl> stack)
	{
		for (int i = 0; i < stack.size(); ++i) {
			System.out.print((i == 0 ? "" : " ") + stack.get(i).type + " " + stack.get(i).name);
		}
		System.out.println();
	}

}
