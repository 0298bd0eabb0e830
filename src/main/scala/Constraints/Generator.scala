/*
 * Forces unbound boolean item variables to false when keep_freq finds that they would add no new
 * restriction to the transactions covered by the items already set to true, with each item's
 * transactions taken from TDB. Each propagation rebuilds the cover of the true items on one
 * reversible bitset, counts it, and tests the unbound items. The second bitset holds the covers of
 * the true items with one of them left out.
 */
package Constraints

import java.util

import oscar.cp.core.{CPPropagStrength, Constraint}
import oscar.cp.core.variables.CPBoolVar
import utils.ReversibleSparseBitSet2

import scala.collection.JavaConversions._

class Generator(val I:Array[CPBoolVar],val nItems:Int, val nTrans:Int, TDB:Array[Set[Int]]) extends Constraint(I(0).store, "Generator") {

  idempotent = true

  private[this] val coverage = new ReversibleSparseBitSet2(s, nTrans, 0 until nTrans)
  private[this] val columns = Array.tabulate(nItems)(x=>new coverage.BitSet(TDB(x)))
  private[this] val coverageSub = new ReversibleSparseBitSet2(s, nTrans, 0 until nTrans)
  private[this] val columnsSub = Array.tabulate(nItems)(x=>new coverageSub.BitSet(TDB(x)))
  private[this] val ones = new util.ArrayList[Int]
  private[this] val sub = new util.ArrayList[Int]
  private[this] val Unbound = new util.ArrayList[Int]
  var propagation: Int = 0


  override def setup(l: CPPropagStrength): Unit = {
    for(i <- 0 until nItems if(!I(i).isBound)){
      I(i).callPropagateWhenBind(this)
    }
    propagate()
  }
  override def propagate(): Unit = {
    coverage.clear()
    ones.clear()
    Unbound.clear()
    var coverChanged = false

    //Computing current coverage and adding items in the solution in a list ones
    var i = nItems
    while(i >0){
      i-=1
      if(I(i).isTrue){
        ones.add(i)
        coverChanged |= coverage.intersectWith(columns(i))
      }else if(!I(i).isBound){
        Unbound.add(i)
      }
    }
    //Computing Frequency
    val cardinality = coverage.count()

    //Pruning
    if(coverChanged){
     for(i<-Unbound){
       if(keep_freq(i,cardinality))
         I(i).removeValue(1)
     }
    }
  }

  def keep_freq(item:Int, cardinality:Int): Boolean ={

    //Computing Frequency of item
    coverageSub.clear()
    // Example: cardinality 5 and cardIdx 5 means the item holds every covered transaction, so it
    // is pruned.
    val cardIdx = coverage.intersectCount(columns(item))

    //Easy Case
    if(cardIdx == cardinality)
      return true

    //Difficult Case
    for (i <- ones) {
      //Computing frequency without item i
      sub.clear()
      sub.addAll(ones)
      // Integer.valueOf makes remove drop the element equal to i rather than the one at index i.
      sub.remove(Integer.valueOf(i))
      coverageSub.clear()
      for(j <- sub){
        coverageSub.intersectWith(columnsSub(j))
      }
      //Checking frequency of Item if we remove i from coverage
      if (coverageSub.intersectCount(columnsSub(item)) == cardIdx)
        return true

    }
    // With no true items the loop is empty, so only the easy case can prune.
    false
  }

}
