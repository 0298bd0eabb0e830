/*
 * Runs the mining program as a child process on a small transaction file and checks its printed
 * rules as unordered sets of strings. run starts the current java binary with this JVM's class
 * path and collects both output streams line by line. rules keeps only the lines marked with a
 * leading ">". The tests cover the AR and MNR modes, their options, and argument errors, which
 * must go to standard error along with a usage text.
 */
package Runners

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import scala.sys.process._

/** Each run goes through Runners.Run in a fresh JVM, since a runner's solver is made once per JVM. */
class RunTest {
  /**
   * Absolute, since each child runs in a new temporary directory, where a relative path would not
   * resolve.
   */
  private val example = new File("data/example.txt").getAbsolutePath

  /** Runs the program and returns its standard output and error. */
  private def run(args: String*): (String, String) = {
    val (out, err) = (new StringBuilder, new StringBuilder)
    val java = System.getProperty("java.home") + "/bin/java"
    val cmd = Seq(java, "-cp", System.getProperty("java.class.path"), "Runners.Run") ++ args
    // ! blocks until the child exits and drops its exit code; the logger receives lines without
    // their terminators, so each gets a newline back.
    Process(cmd, Files.createTempDirectory("run").toFile) ! ProcessLogger(out ++= _ + "\n", err ++= _ + "\n")
    (out.toString, err.toString)
  }

  /**
   * Turning lines into a set makes the checks independent of print order; the ">\t" prefix is
   * removed so the lines compare equal to the literals below.
   */
  private def rules(out: String): Set[String] =
    out.split("\n").filter(_.startsWith(">")).map(_.stripPrefix(">\t")).toSet

  // The rules of data/example.txt at support 2 and confidence 60%, listed by hand.
  private val arRules = Set(
    "{0,} ==> {1,} support: 3 confidence: 75%", "{0,} ==> {2,} support: 3 confidence: 75%",
    "{1,} ==> {0,} support: 3 confidence: 75%", "{1,} ==> {2,} support: 3 confidence: 75%",
    "{2,} ==> {0,} support: 3 confidence: 75%", "{2,} ==> {1,} support: 3 confidence: 75%",
    "{3,} ==> {0,} support: 2 confidence: 100%", "{3,} ==> {2,} support: 2 confidence: 100%",
    "{3,} ==> {0,2,} support: 2 confidence: 100%", "{0,3,} ==> {2,} support: 2 confidence: 100%",
    "{2,3,} ==> {0,} support: 2 confidence: 100%", "{0,1,} ==> {2,} support: 2 confidence: 66%",
    "{0,2,} ==> {1,} support: 2 confidence: 66%", "{1,2,} ==> {0,} support: 2 confidence: 66%",
    "{0,2,} ==> {3,} support: 2 confidence: 66%")

  @Test def associationRules(): Unit = {
    val (out, _) = run("AR", example, "2", "60", "-v")
    assertEquals(arRules, rules(out))
    // The tab after the count keeps, for example, 15 from matching 150; here it equals the number
    // of rules listed in arRules.
    assertTrue(out.contains("Solutions = 15\t"))
  }

  @Test def associationRulesOptions(): Unit = {
    // At most one item in the body, at least two in the head.
    assertEquals(Set("{3,} ==> {0,2,} support: 2 confidence: 100%"), rules(run("AR", example, "2", "60", "-v", "-U", "1", "-L", "2")._1))
    // 0.6 of 5 transactions is a support of 3.
    assertEquals(arRules.filter(_.contains("support: 3")), rules(run("AR", example, "0.6", "60", "-v")._1))
    // The -S value must leave the set of rules unchanged.
    assertEquals(arRules, rules(run("AR", example, "2", "60", "-v", "-S", "ZYX")._1))
    val (one, _) = run("AR", example, "2", "60", "-v", "-one")
    // Only the count is checked, since which single rule comes out is not fixed by this test.
    assertEquals(1, rules(one).size)
    assertTrue(one.contains("Solutions = 1\t"))
  }

  @Test def minimalNonRedundantRules(): Unit = {
    val (out, _) = run("MNR", example, "2", "60", "-v")
    // X is a generator and X u Y is closed: {2,3} ==> {0} is not, as {3} has the same cover.
    assertEquals(Set(
      "{} ==> {0,} support: 4 confidence: 80%", "{} ==> {1,} support: 4 confidence: 80%",
      "{} ==> {2,} support: 4 confidence: 80%", "{} ==> {0,1,} support: 3 confidence: 60%",
      "{} ==> {0,2,} support: 3 confidence: 60%", "{} ==> {1,2,} support: 3 confidence: 60%",
      "{0,} ==> {1,} support: 3 confidence: 75%", "{0,} ==> {2,} support: 3 confidence: 75%",
      "{1,} ==> {0,} support: 3 confidence: 75%", "{1,} ==> {2,} support: 3 confidence: 75%",
      "{2,} ==> {0,} support: 3 confidence: 75%", "{2,} ==> {1,} support: 3 confidence: 75%",
      "{3,} ==> {0,2,} support: 2 confidence: 100%", "{0,1,} ==> {2,} support: 2 confidence: 66%",
      "{0,2,} ==> {1,} support: 2 confidence: 66%", "{1,2,} ==> {0,} support: 2 confidence: 66%",
      "{0,2,} ==> {3,} support: 2 confidence: 66%"), rules(out))
    assertTrue(out.contains("Solutions = 17\t"))
  }

  @Test def badArguments(): Unit = {
    // missing.txt is relative, so it is looked up in the fresh, empty temporary directory and
    // cannot exist there.
    for ((args, error) <- Seq(Seq("AR", example, "0", "50") -> "Error: Value <minsup> must be > 0",
                              Seq("MNR", "missing.txt", "2", "50") -> "Error: <TDB File> not exist",
                              Seq() -> "Error: Missing argument <AR/MNR>")) {
      val (out, err) = run(args: _*)
      // err is also the failure message, so a failing check shows what the program printed.
      assertTrue(err, err.contains(error) && err.contains("Usage: CP4AR"))
      assertFalse(err, err.contains("Exception"))
      // An argument error must print nothing to standard output.
      assertEquals("", out)
    }
  }
}
