// Stand-in for com.shopify.graphql.support.Directive (GraphQL directive base of the Buy SDK), which the
// served com.shopify.graphql.support:support 0.2.1 lacks.
package com.shopify.graphql.support;

public abstract class Directive {
}
