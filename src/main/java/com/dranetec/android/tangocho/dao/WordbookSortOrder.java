/*
 * Defines the orders in which wordbooks can be listed, each pairing a stored code with the ORDER
 * BY text that queryWordbooks passes to the query. findByCode maps a code back to its constant.
 */
package com.dranetec.android.tangocho.dao;

public enum WordbookSortOrder
{
  BY_UPDATED_AT_ASC("updated_at_asc", "updated_at asc"),
  BY_UPDATED_AT_DESC("updated_at_desc", "updated_at desc"),
  BY_NAME_ASC("name_asc", "name asc"),
  BY_NAME_DESC("name_desc", "name desc");

  public static final Companion Companion = new Companion();

  private final String code;
  private final String expression;

  WordbookSortOrder(String code, String expression)
  {
    this.code = code;
    this.expression = expression;
  }

  public final String getCode()
  {
    return this.code;
  }

  public final String getExpression()
  {
    return this.expression;
  }

  public static final class Companion
  {
    private Companion()
    {
    }

    /**
     * The match is exact and case-sensitive, and an unknown or null code returns null.
     */
    public final WordbookSortOrder findByCode(String code)
    {
      for (WordbookSortOrder sortOrder : WordbookSortOrder.values()) {
        if (sortOrder.getCode().equals(code))
          return sortOrder;
      }
      return null;
    }
  }
}
