// Stand-in for the push SDK's internal task base class that the reply task b extends.
package com.igexin.a.a.d;

public abstract class a_2 {
}
