/*
 * Each test builds a tree of headers in a temporary folder, runs ForwardDeclaration.main on it
 * into a fresh output folder, and compares every line of the generated forwarddecl.h. In these
 * expectations the output sits inside an include guard, with classes grouped by namespace path and
 * the global group first under an empty "// " heading.
 */
package com.lorrivan.fd;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ForwardDeclarationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(File file, String text) throws Exception
	{
		// Creating the parent directories lets nested paths such as sub/top.h be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private List<String> run(File root) throws Exception
	{
		// TemporaryFolder refuses to create an existing folder name, so run can be called only
		// once per test.
		File out = tmp.newFolder("out");
		ForwardDeclaration.main(new String[] { root.getPath(), out.getPath() });
		return Files.readAllLines(new File(out, "forwarddecl.h").toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void writesClassesUnderTheirNamespaces() throws Exception
	{
		File root = tmp.newFolder("src");
		// Foo and Baz, despite base lists and the API macro, must land under a::b, while Top from
		// the subdirectory is global.
		write(new File(root, "a.h"), "namespace a {\nnamespace b {\nclass Foo : public Bar {\npublic:\n\tvoid f() { }\n};\n"
				+ "class API Baz: public Foo {\n};\n}\n}\n");
		write(new File(root, "sub/top.h"), "class Top final {\n};\n");
		assertEquals(Arrays.asList("#ifndef FORWARDDECL_H_", "#define FORWARDDECL_H_", "",
				"// ", "", "class Top;", "", "",
				"// a::b", "namespace a {namespace b {", "class Foo;", "class Baz;", "}}", "",
				"#endif // FORWARDDECL_H_"), run(root));
	}

	@Test
	public void skipsExcludedFilesTemplatesNestedClassesAndDeclarations() throws Exception
	{
		File root = tmp.newFolder("src");
		write(new File(root, "Resource.h"), "class Res {\n};\n");
		write(new File(root, "FORWARDDECL.h"), "class Old {\n};\n");
		write(new File(root, "other.hpp"), "class Hpp {\n};\n");
		write(new File(root, "rules.h"), "template <class T> class Tmpl {\n};\ntemplate<class T> class NoSpace {\n};\n"
				+ "template <class T> class Box {\n\tfriend class Pair<T, T>;\n\tvoid f() {\n\t}\n};\n"
				+ "class Outer {\n\tclass Inner {\n\t};\n};\nclass Outer::Later {\n};\n"
				+ "class Fwd; void f() {\n}\nnamespace {\nint hidden;\n}\nenum class Color {\n};\n"
				+ "template <class T> class List;\nclass Last {\n};\n");
		// Only Outer and Last survive: Resource.h, FORWARDDECL.h, the .hpp file, templates, nested
		// or qualified classes, forward declarations and enum classes contribute nothing.
		assertEquals(Arrays.asList("#ifndef FORWARDDECL_H_", "#define FORWARDDECL_H_", "",
				"// ", "", "class Outer;", "class Last;", "", "",
				"#endif // FORWARDDECL_H_"), run(root));
	}

	@Test
	public void bracesInCommentsLiteralsAndIfZeroBlocksOpenNothing() throws Exception
	{
		File root = tmp.newFolder("src");
		// Braces in comments, string and char literals, the 1'000 digit separator and the nested
		// #if 0 block must not change depth, so Wide stays in c and After is global.
		write(new File(root, "lex.h"), "// a stray } here\nnamespace c { /* { */\nclass Wide {\n"
				+ "\tconst char *open = \"\\\"{\";\n\tchar close = '}';\n\tint n[1] = {1'000};\n};\n"
				+ "#if 0\n#if X\n#endif\n}\n#endif\n}\nclass After {\n};\n");
		assertEquals(Arrays.asList("#ifndef FORWARDDECL_H_", "#define FORWARDDECL_H_", "",
				"// ", "", "class After;", "", "",
				"// c", "namespace c {", "class Wide;", "}", "",
				"#endif // FORWARDDECL_H_"), run(root));
	}
}
