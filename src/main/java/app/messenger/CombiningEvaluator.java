/*
 * Combines several jsoup evaluators into one, matching an element when any (Or) or all (And) of
 * the parts match. The parts live in a list, and num caches its size. Each matches loop reads only
 * the first num entries, so updateNum must run after every change to the list or new entries are
 * ignored. peek and replaceTop work on the last entry, which lets a caller swap out the most
 * recently added part while building a combined selector.
 */
package app.messenger;

import org.jsoup.select.Evaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.jsoup.nodes.Element;

abstract class CombiningEvaluator extends Evaluator
{
   /**
    * Cached count of evaluators, kept equal to evaluators.size() by updateNum.
    */
   int num = 0;
   final ArrayList<Evaluator> evaluators = new ArrayList();

   CombiningEvaluator()
   {
   }

   CombiningEvaluator(Collection<Evaluator> collection)
   {
      this();
      this.evaluators.addAll(collection);
      updateNum();
   }

   /**
    * Returns the last evaluator, or null when the list is empty.
    */
   Evaluator peek()
   {
      int i = this.num;
      Evaluator top = null;
      if (i > 0)
         top = (Evaluator)this.evaluators.get(-1 + this.num);
      return top;
   }

   void replaceTop(Evaluator evaluator)
   {
      // Needs num > 0, since an empty list gives set(-1) and throws IndexOutOfBoundsException.
      this.evaluators.set(-1 + this.num, evaluator);
   }

   void updateNum()
   {
      this.num = this.evaluators.size();
   }

   static final class Or extends CombiningEvaluator
   {
      Or()
      {
      }

      Or(Collection<Evaluator> collection)
      {
         // num is still 0 here, so the collection is normally added as-is
         if (this.num > 1)
            this.evaluators.add(new And(collection));
         else
            this.evaluators.addAll(collection);
         updateNum();
      }

      Or(Evaluator... evaluatorArgs)
      {
         this(Arrays.asList(evaluatorArgs));
      }

      public void add(Evaluator evaluator)
      {
         this.evaluators.add(evaluator);
         updateNum();
      }

      @Override
      public boolean matches(Element root, Element element)
      {
         // An empty Or matches nothing, because the loop never runs and false is returned.
         for (int i = 0; i < this.num; i++)
            if (((Evaluator)this.evaluators.get(i)).matches(root, element))
               return true;
         return false;
      }

      @Override
      public String toString()
      {
         return org.jsoup.internal.StringUtil.join(this.evaluators, ", ");
      }
   }

   static final class And extends CombiningEvaluator
   {
      And(Collection<Evaluator> collection)
      {
         super(collection);
      }

      And(Evaluator... evaluatorArgs)
      {
         this(Arrays.asList(evaluatorArgs));
      }

      @Override
      public boolean matches(Element root, Element element)
      {
         // An empty And matches every element, because no part can fail.
         for (int i = 0; i < this.num; i++)
            if (!((Evaluator)this.evaluators.get(i)).matches(root, element))
               return false;
         return true;
      }

      @Override
      public String toString()
      {
         return org.jsoup.internal.StringUtil.join(this.evaluators, " ");
      }
   }
}
