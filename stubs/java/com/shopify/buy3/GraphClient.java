// Stand-in for the Shopify Buy SDK's GraphClient (com.shopify.mobilebuysdk:buy3), which no reachable
// registry serves. It runs each query or mutation, in the calling thread, against the in-memory
// storefront that StorefrontServer loads from stubs/storefront.json (system property storefront.data).
package com.shopify.buy3;

public final class GraphClient {

    public Storefront.Mutation mutate(Storefront.MutationQuery query) throws GraphError {
        Storefront.Mutation mutation = new Storefront.Mutation();
        mutation.data.putAll(StorefrontServer.get().run(query.args, query.ops));
        return mutation;
    }

    public Storefront.QueryRoot query(Storefront.QueryRootQuery query) throws GraphError {
        Storefront.QueryRoot root = new Storefront.QueryRoot();
        root.data.putAll(StorefrontServer.get().run(query.args, query.ops));
        return root;
    }
}
