/*
 * Mines rules from a transaction file in which each non-blank line lists whitespace-separated
 * integer item ids, modelled as a constraint problem over three Boolean vectors indexed by item: X
 * (antecedent), Y (consequent) and Z, their union. X and Y are kept disjoint with Y non-empty, and
 * the support counts p and q are tied to X and Z through the cover constraints built on a vertical
 * item-to-transactions index. Minimum confidence is then posted as a linear inequality between q
 * and p. After scopt parses the arguments, the model is built, a static branching order is chosen
 * and the search runs, appending parameters and statistics to a results file.
 */
package Runners

import java.io.{File, FileWriter}
import oscar.cp._

import scala.io.Source
import Constraints.{CoverClosureVar, CoverSizeVar, Generator}

/**
 * App makes this body the program entry and supplies args, while CPModel supplies the solver that
 * every constraint below is added to.
 */
object MNRRunner extends CPModel with App {
  def printHead() = {
    System.err
      .println(
        """
    /** Constraint Programming for Associaiotn Rules (OscaR Solver) v1.0
    Bugs reports : bugs@cp4ar.example
    */
      """
      )
  }

  import scopt._
  /**
   * The four positional arguments are required in this order; a failed validation makes parse
   * return None, and showUsageOnError prints the usage text.
   */
  def argsParser() = {
    new OptionParser[Config]("CP4AR") {
      override def showUsageOnError = true

      head("CP4AR", "1.0 (since october 2018)")

      // Only "MNR" passes validation, so any other value makes parsing fail.
      arg[String]("<AR/MNR>")
        .action((x, c) => c.copy(typeOfProblem = x))
        .validate(
          x =>
            if (x == "MNR") success
            else
              failure(
                "Unknown type!!! AR = Association Rules mining (default), MNR = mininmal non-redundant association rules mining"
            )
        )
        .text(
          "AR = Association Rules mining(default), MNR = mininmal non-redundant association rules mining"
        )
      arg[File]("<TDB File>")
        .action((x, c) => c.copy(tdbFile = x))
        .validate(x =>
          if (x.exists) success else failure("<TDB File> not exist"))
        .text("the input transactions database")

      // A value of at most 1 is later read as a fraction of the transactions, and a larger one as
      // an absolute count.
      arg[Double]("<Minsup>")
        .action((x, c) => c.copy(minsup = x))
        .validate(x =>
          if (x > 0) success else failure("Value <minsup> must be > 0"))
        .text(
          "the minimum support - the lower bound of the frequency - represents the minimum number of transactions. If <minsup> is between 0 and 1 it the relative support and the absolute support otherwise"
        )

      arg[Int]("<Minconf>")
        .action((x, c) => c.copy(minconf = x))
        .validate(x =>
          if (x > 0) success else failure("Value <minsup> must be > 0"))
        .text(
          "the minimum confidece must be an integer between 0 and 100"
        )
      opt[String]('S', "Strategy")
        .optional()
        .valueName("<variables-strategy>")
        .action((x, c) => c.copy(strategy = x))
        .text(
          "the variables selection strategy used (example XYZ = start with varaibles in vector X, Y then Z)"
        )
      opt[Unit]("onesolution")
        .abbr("one")
        .action((_, c) => c.copy(one = true))
        .text("extract only the first rule")
      opt[Unit]("verbose")
        .abbr("v")
        .action((_, c) => c.copy(verbose = true))
        .text("output all rules")
      opt[Int]("timeout")
        .abbr("to")
        .action((x, c) => c.copy(timeout = x))
        .text("the timeout in seconds")
      help("help").text("Usage of CP4AR")
    }
  }

  printHead()
  val parser = argsParser()

  val mySolver = solver
  parser.parse(args, Config()) match {
    case Some(config) =>
      System.err.println(
        s"Start mining MNRs on ${config.tdbFile.getAbsolutePath}"
      )

      val source = Source.fromFile(config.tdbFile.getAbsolutePath)
      val fileLines = source
        .getLines
        .filter(x => !x.trim.isEmpty)

      // Any token that is not an integer makes toInt throw a NumberFormatException.
      val tdbHorizontal: Array[Array[Int]] =
        fileLines.map(line => line.trim.mkString.split("\\s+") map (_.toInt)).toArray
      source.close()
      // The largest item id sets the vector length, so ids never used still get a variable.
      val max = tdbHorizontal.map(_.max).max
      // Inverts the rows: lines "1 3" and "3" give tdbVertical(1) = {0}, tdbVertical(3) = {0, 1},
      // and empty sets for ids 0 and 2.
      val tdbVertical: Array[Set[Int]] = Array.fill(max + 1)(Set[Int]())
      for (i <- tdbHorizontal.indices; v <- tdbHorizontal(i))
        tdbVertical(v) = tdbVertical(v) + i

      val nTrans = tdbHorizontal.length
      val nItems = max + 1
      val X = Array.fill(nItems)(CPBoolVar())
      val Y = Array.fill(nItems)(CPBoolVar())
      val Z = Array.fill(nItems)(CPBoolVar())
      // initializing the Minimum Frequency Threshold
      var frequency = config.minsup.toInt; val confidence = config.minconf
      val delta = config.delta
      // Relative support is between 0.0 & 1.0
      if (config.minsup <= 1)
        frequency = (config.minsup * nTrans).ceil.toInt
      val freq = frequency.toDouble * 100 / nTrans
      // Append mode keeps the results of earlier runs in the file.
      val fw = new FileWriter("CP4MNRresults", true)
      System.err.println(
        s"min_support: $frequency(${BigDecimal(freq)
          .setScale(2, BigDecimal.RoundingMode.HALF_UP)
          .toDouble}%) min_confidence: $confidence%  nTrans: $nTrans nItems: $nItems"
      )
      fw.write(
        s" Mining ${config.typeOfProblem}s on${config.tdbFile.getAbsolutePath}--> min_support: $frequency(${BigDecimal(
          freq
        ).setScale(2, BigDecimal.RoundingMode.HALF_UP)
          .toDouble}%) min_confidence: $confidence%  nTrans: $nTrans nItems: $nItems\n"
      )
      // Starting p's domain at the frequency threshold means only frequent antecedents can be
      // solutions.
      val p = CPIntVar(frequency to nTrans)
      mySolver.add(new CoverSizeVar(X, p, nItems, nTrans, tdbVertical))
      // An item may appear on at most one side of the rule.
      0 to (nItems - 1) foreach (a => (mySolver.add((X(a) + Y(a)) <= 1)))
      mySolver.add(sum(Y) > 0)
      //  Reification of Z = X U Y
      0 to (nItems - 1) foreach (a => Z(a) = X(a) or Y(a))
      val q = CPIntVar(frequency to nTrans)
      mySolver.add(new CoverClosureVar(Z, q, delta, nItems, nTrans, tdbVertical))
      mySolver.add(q >= frequency)
      mySolver.add(new Generator(X, nItems, nTrans, tdbVertical))
      // Integer confidence check: with p = 10 and confidence 60, q must be at least 6.
      mySolver.add(q * 100 >= p * confidence)
      if (config.verbose) {
        // Prints items fixed to 1; the printed confidence uses integer division, so q = 6 and p =
        // 9 shows 66%.
        mySolver.onSolution {
          print(">\t{")
          for (i <- X.indices) if (X(i).min == 1) print(s"$i,")
          print("} ==> {")
          for (i <- Y.indices) if (Y(i).min == 1) print(s"$i,")
          println(
            s"} support: ${q.value} confidence: ${q.value * 100 / p.value}%"
          )
        }
      }
      // choosing the varaiables selection startegy
      val branching = config.strategy match {
        case "XYZ" =>
          binaryStatic(X ++ Y ++ Z, _.min)
        case "XZY" =>
          binaryStatic(X ++ Z ++ Y, _.min)
        case "ZXY" =>
          binaryStatic(Z ++ X ++ Y, _.min)
        case "ZYX" =>
          binaryStatic(Z ++ Y ++ X, _.min)
        case "YXZ" =>
          binaryStatic(Y ++ X ++ Z, _.min)
        case "YZX" =>
          binaryStatic(Y ++ Z ++ X, _.min)
        case _ => binaryStatic(X ++ Y ++ Z, _.min)
      }
      mySolver.search(branching)
      val timeout = config.timeout
      // Runs the full enumeration, bounded by the user timeout.
      if (!config.one) {
        val stats = mySolver.start(timeLimit = timeout)
        System.err.println(stats)
        println(
          s"Time = ${stats.time / 1000.0d}\tSolutions = ${stats.nSols}\tNodes = ${stats.nNodes}\tFails = ${stats.nFails}"
        )
        fw.write(
          s"Time = ${stats.time / 1000.0d} Solutions = ${stats.nSols} Nodes = ${stats.nNodes} Fails = ${stats.nFails}\n"
        )
        System.err.println(s"...done ${this.getClass.getName}")
      }
      if (config.one) {
        // Stops after the first solution, with no time limit in this branch.
        val stats = mySolver.start(1)
        System.err.println(stats)
        println(
          s"Time(s) = ${stats.time / 1000.0d}\tSolutions = ${stats.nSols}\tNodes = ${stats.nNodes}\tFails = ${stats.nFails}"
        )
        fw.write(
          s"Time = ${stats.time / 1000.0d} Solutions = ${stats.nSols} Nodes = ${stats.nNodes} Fails = ${stats.nFails}\n"
        )
        System.err.println(s"...done ${this.getClass.getName}")
      }
      fw.write(
        "      -----------------------------------------------------------------     \n"
      )
      // Closing flushes the appended lines.
      fw.close
    // scopt has printed the error and the usage
    case None =>
  }
}
