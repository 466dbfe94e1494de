package com.sybero.pbp.widget.model;

/**
 * A row of the discount search results. The search screen declares a list of these but fills its
 * adapter from JSON directly, so the class carries no members.
 */
public class SearchDiscountEntity {
}
