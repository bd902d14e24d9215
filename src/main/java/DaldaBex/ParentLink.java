/*
 * Gives a nested query source access to the Parent source it sits in.
 */
package DaldaBex;

interface ParentLink
  {
  Parent getParent();
  }
