// Stands in for Shopify's Storefront API behind the Buy SDK stand-in (GraphClient): a small shop read
// from a JSON file (products with variants, prices, stock, images, selling plans and metafields;
// discount codes; customers with addresses and orders). Carts live in memory: lines are added, updated
// and removed, and costs, tax and discount allocations are worked out from the shop's data on every
// answer. Refused changes come back as user errors and leave the cart as it was.
package com.shopify.buy3;

import com.shopify.buy3.Storefront.Attribute;
import com.shopify.buy3.Storefront.AttributeInput;
import com.shopify.buy3.Storefront.Cart;
import com.shopify.buy3.Storefront.CartBuyerIdentityInput;
import com.shopify.buy3.Storefront.CartDiscountAllocation;
import com.shopify.buy3.Storefront.CartDiscountCode;
import com.shopify.buy3.Storefront.CartErrorCode;
import com.shopify.buy3.Storefront.CartLine;
import com.shopify.buy3.Storefront.CartLineInput;
import com.shopify.buy3.Storefront.CartLineUpdateInput;
import com.shopify.buy3.Storefront.CartPayload;
import com.shopify.buy3.Storefront.CartUserError;
import com.shopify.buy3.Storefront.CountryCode;
import com.shopify.buy3.Storefront.HasMetafieldsIdentifier;
import com.shopify.buy3.Storefront.ImageTransformInput;
import com.shopify.buy3.Storefront.MoneyV2;
import com.shopify.buy3.Storefront.OrderLineItem;
import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.Input;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

final class StorefrontServer {

    private static StorefrontServer instance;

    static synchronized StorefrontServer get() throws GraphError {
        if (instance == null) {
            String path = System.getProperty("storefront.data", "stubs/storefront.json");
            try {
                instance = new StorefrontServer(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                throw new GraphError.HttpError(503, "Storefront data not readable: " + e.getMessage());
            }
        }
        return instance;
    }

    private final JSONObject shop;
    private final Map<String, JSONObject> products = new HashMap<>();
    private final Map<String, JSONObject> variants = new HashMap<>();
    private final Map<String, JSONObject> productOfVariant = new HashMap<>();
    private final Map<String, JSONObject> plans = new HashMap<>();
    private final Map<String, JSONObject> discounts = new HashMap<>();
    private final Map<String, JSONObject> customers = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<String, JSONObject> customerOfOrder = new HashMap<>();
    private final Map<String, CartState> carts = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** The running operation's arguments (see Storefront.Query). */
    private Map<String, Object> args = Collections.emptyMap();

    private StorefrontServer(JSONObject data) throws JSONException {
        shop = data.getJSONObject("shop");
        for (JSONObject p : list(data, "products")) {
            products.put(gid("Product", p), p);
            for (JSONObject v : list(p, "variants")) {
                variants.put(gid("ProductVariant", v), v);
                productOfVariant.put(gid("ProductVariant", v), p);
            }
        }
        for (JSONObject s : list(data, "sellingPlans")) plans.put(gid("SellingPlan", s), s);
        for (JSONObject d : list(data, "discountCodes")) discounts.put(d.optString("code").toUpperCase(Locale.ROOT), d);
        for (JSONObject c : list(data, "customers")) {
            customers.put(c.optString("email").toLowerCase(Locale.ROOT), c);
            for (JSONObject o : list(c, "orders")) {
                orders.put(gid("Order", o), o);
                customerOfOrder.put(gid("Order", o), c);
            }
        }
    }

    synchronized Map<String, Object> run(Map<String, Object> args, Map<String, Function<StorefrontServer, Object>> ops) {
        this.args = args;
        Map<String, Object> data = new HashMap<>();
        for (Map.Entry<String, Function<StorefrontServer, Object>> op : ops.entrySet()) {
            data.put(op.getKey(), op.getValue().apply(this));
        }
        return data;
    }

    // ---- carts

    private static final class CartState {
        final String id = gid("Cart", UUID.randomUUID().toString().replace("-", ""));
        final List<LineState> lines = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        String email;
        CountryCode country;
        String note;
        Map<String, String> attributes = new LinkedHashMap<>();
    }

    private static final class LineState {
        final String id = gid("CartLine", UUID.randomUUID().toString());
        JSONObject variant;
        JSONObject plan;
        int quantity;
        Map<String, String> attributes;
    }

    Storefront.CartCreatePayload cartCreate(Storefront.CartInput input) {
        List<CartLineInput> lines = input.lines == null ? Collections.emptyList() : input.lines;
        List<CartUserError> errors = checkNewLines(lines, "input");
        if (!errors.isEmpty()) return payload(new Storefront.CartCreatePayload(), null, errors);
        CartState cart = new CartState();
        carts.put(cart.id, cart);
        setBuyer(cart, input.buyerIdentity);
        setCodes(cart, input.discountCodes);
        addLines(cart, lines);
        return payload(new Storefront.CartCreatePayload(), cart, errors);
    }

    Storefront.CartLinesAddPayload cartLinesAdd(ID cartId, List<CartLineInput> lines) {
        CartState cart = carts.get(String.valueOf(cartId));
        if (cart == null) return payload(new Storefront.CartLinesAddPayload(), null, noCart());
        List<CartUserError> errors = checkNewLines(lines);
        if (errors.isEmpty()) addLines(cart, lines);
        return payload(new Storefront.CartLinesAddPayload(), cart, errors);
    }

    /** Quantity 0 removes a line; a quantity or selling plan left unset keeps the line's own. */
    Storefront.CartLinesUpdatePayload cartLinesUpdate(ID cartId, List<CartLineUpdateInput> lines) {
        CartState cart = carts.get(String.valueOf(cartId));
        if (cart == null) return payload(new Storefront.CartLinesUpdatePayload(), null, noCart());
        List<CartUserError> errors = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            CartLineUpdateInput in = lines.get(i);
            LineState line = line(cart, in.id);
            if (line == null) {
                errors.add(error(CartErrorCode.INVALID_MERCHANDISE_LINE, "The merchandise line with id " + in.id + " does not exist.", "lines", i, "id"));
            } else if (in.quantity != null && in.quantity < 0) {
                errors.add(error(CartErrorCode.LESS_THAN, "The quantity must be at least 0.", "lines", i, "quantity"));
            } else {
                checkPlan(line.variant, in.sellingPlanId, errors, "lines", i, "sellingPlanId");
            }
        }
        if (errors.isEmpty()) {
            for (CartLineUpdateInput in : lines) {
                LineState line = line(cart, in.id);
                if (in.sellingPlanId.isDefined()) line.plan = in.sellingPlanId.getValue() == null ? null : plans.get(in.sellingPlanId.getValue().toString());
                if (in.attributes != null) line.attributes = attributes(in.attributes);
                if (in.quantity != null && in.quantity == 0) cart.lines.remove(line);
                else if (in.quantity != null) line.quantity = in.quantity;
            }
        }
        return payload(new Storefront.CartLinesUpdatePayload(), cart, errors);
    }

    Storefront.CartLinesRemovePayload cartLinesRemove(ID cartId, List<ID> lineIds) {
        CartState cart = carts.get(String.valueOf(cartId));
        if (cart == null) return payload(new Storefront.CartLinesRemovePayload(), null, noCart());
        List<ID> ids = lineIds == null ? Collections.emptyList() : lineIds;
        List<CartUserError> errors = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            if (line(cart, ids.get(i)) == null) {
                errors.add(error(CartErrorCode.INVALID_MERCHANDISE_LINE, "The merchandise line with id " + ids.get(i) + " does not exist.", "lineIds", i));
            }
        }
        if (errors.isEmpty()) for (ID id : ids) cart.lines.remove(line(cart, id));
        return payload(new Storefront.CartLinesRemovePayload(), cart, errors);
    }

    Storefront.CartBuyerIdentityUpdatePayload cartBuyerIdentityUpdate(ID cartId, CartBuyerIdentityInput input) {
        CartState cart = carts.get(String.valueOf(cartId));
        if (cart == null) return payload(new Storefront.CartBuyerIdentityUpdatePayload(), null, noCart());
        setBuyer(cart, input);
        return payload(new Storefront.CartBuyerIdentityUpdatePayload(), cart, Collections.emptyList());
    }

    /** Replaces the cart's codes; a code the shop does not know stays on the cart, not applicable. */
    Storefront.CartDiscountCodesUpdatePayload cartDiscountCodesUpdate(ID cartId, List<String> codes) {
        CartState cart = carts.get(String.valueOf(cartId));
        if (cart == null) return payload(new Storefront.CartDiscountCodesUpdatePayload(), null, noCart());
        setCodes(cart, codes);
        return payload(new Storefront.CartDiscountCodesUpdatePayload(), cart, Collections.emptyList());
    }

    Storefront.CartNoteUpdatePayload cartNoteUpdate(ID cartId, String note) {
        CartState cart = carts.get(String.valueOf(cartId));
        if (cart == null) return payload(new Storefront.CartNoteUpdatePayload(), null, noCart());
        cart.note = note;
        return payload(new Storefront.CartNoteUpdatePayload(), cart, Collections.emptyList());
    }

    /** Replaces the cart's attributes. */
    Storefront.CartAttributesUpdatePayload cartAttributesUpdate(ID cartId, List<AttributeInput> attributes) {
        CartState cart = carts.get(String.valueOf(cartId));
        if (cart == null) return payload(new Storefront.CartAttributesUpdatePayload(), null, noCart());
        cart.attributes = attributes(attributes);
        return payload(new Storefront.CartAttributesUpdatePayload(), cart, Collections.emptyList());
    }

    /**
     * The web checkout: the cart, paid for by the buyer of that e-mail, becomes a paid order (the
     * next number, the shop's shipping rate, the cart's first code, note and attributes) and leaves
     * the store.
     */
    synchronized Storefront.Order placeOrder(String cartId, String email) throws JSONException {
        CartState cart = carts.get(cartId);
        if (cart == null || cart.lines.isEmpty()) throw new JSONException("No cart to pay: " + cartId);
        int number = 1001 + orders.size();
        JSONObject order = new JSONObject().put("id", String.valueOf(8000 + number)).put("orderNumber", number)
            .put("processedAt", Instant.now().toString()).put("financialStatus", "PAID").put("fulfillmentStatus", "UNFULFILLED")
            .put("shipping", shop.optString("shipping", "0"));
        if (!cart.codes.isEmpty()) order.put("discountCode", cart.codes.get(0));
        JSONArray lines = new JSONArray();
        for (LineState line : cart.lines) {
            lines.put(new JSONObject().put("variant", line.variant.optString("id")).put("quantity", line.quantity).put("attributes", new JSONObject(line.attributes)));
        }
        order.put("lines", lines).put("note", cart.note).put("attributes", new JSONObject(cart.attributes));
        JSONObject customer = customers.get(email.toLowerCase(Locale.ROOT));
        orders.put(gid("Order", order), order);
        customerOfOrder.put(gid("Order", order), customer != null ? customer : new JSONObject().put("email", email));
        carts.remove(cartId);
        return order(order);
    }

    Cart cart(ID id) {
        CartState cart = carts.get(String.valueOf(id));
        return cart == null ? null : view(cart);
    }

    private List<CartUserError> checkNewLines(List<CartLineInput> lines, Object... path) {
        List<CartUserError> errors = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            CartLineInput in = lines.get(i);
            JSONObject variant = variants.get(String.valueOf(in.merchandiseId));
            if (variant == null) {
                errors.add(error(CartErrorCode.INVALID, "The merchandise with id " + in.merchandiseId + " does not exist.", at(path, "lines", i, "merchandiseId")));
            } else if (variant.optInt("stock") <= 0) {
                errors.add(error(CartErrorCode.MERCHANDISE_OUT_OF_STOCK, "The merchandise with id " + in.merchandiseId + " is sold out.", at(path, "lines", i, "merchandiseId")));
            } else if (in.quantity != null && in.quantity < 1) {
                errors.add(error(CartErrorCode.LESS_THAN, "The quantity must be greater than 0.", at(path, "lines", i, "quantity")));
            } else {
                checkPlan(variant, in.sellingPlanId, errors, at(path, "lines", i, "sellingPlanId"));
            }
        }
        return errors;
    }

    private void checkPlan(JSONObject variant, Input<ID> plan, List<CartUserError> errors, Object... field) {
        if (!plan.isDefined() || plan.getValue() == null) return;
        JSONArray allowed = variant.optJSONArray("sellingPlans");
        String id = plan.getValue().toString();
        for (int i = 0; allowed != null && i < allowed.length(); i++) {
            if (gid("SellingPlan", allowed.optString(i)).equals(id)) return;
        }
        errors.add(error(CartErrorCode.INVALID, "The selling plan with id " + id + " is not available for this merchandise.", field));
    }

    /** A line of the same variant, plan and attributes takes the added quantity. */
    private void addLines(CartState cart, List<CartLineInput> lines) {
        for (CartLineInput in : lines) {
            LineState added = new LineState();
            added.variant = variants.get(in.merchandiseId.toString());
            added.plan = in.sellingPlanId.isDefined() && in.sellingPlanId.getValue() != null ? plans.get(in.sellingPlanId.getValue().toString()) : null;
            added.quantity = in.quantity == null ? 1 : in.quantity;
            added.attributes = attributes(in.attributes);
            LineState same = null;
            for (LineState line : cart.lines) {
                if (line.variant == added.variant && line.plan == added.plan && line.attributes.equals(added.attributes)) same = line;
            }
            if (same != null) same.quantity += added.quantity;
            else cart.lines.add(added);
        }
    }

    private void setBuyer(CartState cart, CartBuyerIdentityInput input) {
        if (input == null) return;
        JSONObject customer = input.customerAccessToken == null ? null : tokens.get(input.customerAccessToken);
        cart.email = customer != null ? customer.optString("email") : input.email;
        cart.country = input.countryCode;
    }

    private static void setCodes(CartState cart, List<String> codes) {
        cart.codes = new ArrayList<>();
        if (codes == null) return;
        for (String code : codes) {
            boolean known = false;
            for (String c : cart.codes) known |= c.equalsIgnoreCase(code.trim());
            if (!known && !code.trim().isEmpty()) cart.codes.add(code.trim());
        }
    }

    private static LineState line(CartState cart, ID id) {
        for (LineState line : cart.lines) if (line.id.equals(String.valueOf(id))) return line;
        return null;
    }

    private static Map<String, String> attributes(List<AttributeInput> in) {
        Map<String, String> map = new LinkedHashMap<>();
        if (in != null) for (AttributeInput a : in) map.put(a.key, a.value);
        return map;
    }

    private <P extends CartPayload> P payload(P payload, CartState cart, List<CartUserError> errors) {
        payload.cart = cart == null ? null : view(cart);
        payload.userErrors.addAll(errors);
        return payload;
    }

    private static List<CartUserError> noCart() {
        return Collections.singletonList(error(CartErrorCode.INVALID, "The specified cart does not exist.", "cartId"));
    }

    private static CartUserError error(CartErrorCode code, String message, Object... field) {
        CartUserError error = new CartUserError();
        error.code = code;
        error.message = message;
        error.field = new ArrayList<>();
        for (Object f : field) error.field.add(String.valueOf(f));
        return error;
    }

    private static Object[] at(Object[] path, Object... rest) {
        List<Object> all = new ArrayList<>(Arrays.asList(path));
        all.addAll(Arrays.asList(rest));
        return all.toArray();
    }

    private Cart view(CartState state) {
        Cart cart = new Cart();
        cart.id = new ID(state.id);
        cart.checkoutUrl = shop.optString("checkoutUrl") + state.id.substring(state.id.lastIndexOf('/') + 1);
        cart.note = state.note;
        cart.attributes = attributeList(state.attributes);
        cart.buyerIdentity = new Storefront.CartBuyerIdentity();
        cart.buyerIdentity.email = state.email;
        cart.buyerIdentity.countryCode = state.country;
        List<BigDecimal> subtotals = new ArrayList<>();
        for (LineState line : state.lines) subtotals.add(unitPrice(line).multiply(BigDecimal.valueOf(line.quantity)));
        Pricing pricing = price(subtotals, state.codes);
        cart.discountCodes = pricing.codes;
        cart.lines = new ArrayList<>();
        for (int i = 0; i < state.lines.size(); i++) {
            LineState line = state.lines.get(i);
            CartLine view = new CartLine();
            view.id = new ID(line.id);
            view.quantity = line.quantity;
            view.merchandise = variant(line.variant);
            view.attributes = attributeList(line.attributes);
            view.discountAllocations = pricing.allocations.get(i);
            if (line.plan != null) {
                view.sellingPlanAllocation = new Storefront.SellingPlanAllocation();
                view.sellingPlanAllocation.sellingPlan = new Storefront.SellingPlan();
                view.sellingPlanAllocation.sellingPlan.id = new ID(gid("SellingPlan", line.plan));
                view.sellingPlanAllocation.sellingPlan.name = line.plan.optString("name");
            }
            view.cost = new Storefront.CartLineCost();
            view.cost.amountPerQuantity = money(unitPrice(line));
            view.cost.compareAtAmountPerQuantity = view.merchandise.compareAtPrice;
            view.cost.subtotalAmount = money(subtotals.get(i));
            view.cost.totalAmount = money(subtotals.get(i).subtract(sum(view.discountAllocations)));
            cart.lines.add(view);
        }
        BigDecimal subtotal = sum(subtotals);
        BigDecimal taxable = subtotal.subtract(pricing.total);
        // Tax here is one flat shop rate applied to the discounted subtotal, and the cart's
        // country code plays no part in it. Shopify works tax out from the buyer's location and
        // each product's tax settings.
        BigDecimal tax = round(taxable.multiply(dec(shop, "taxRate")));
        cart.cost = new Storefront.CartCost();
        cart.cost.subtotalAmount = money(subtotal);
        cart.cost.totalTaxAmount = money(tax);
        cart.cost.totalAmount = money(taxable.add(tax));
        return cart;
    }

    private BigDecimal unitPrice(LineState line) {
        BigDecimal price = dec(line.variant, "price");
        if (line.plan == null) return price;
        return round(price.multiply(BigDecimal.valueOf(100).subtract(dec(line.plan, "percentageOff"))).movePointLeft(2));
    }

    private static final class Pricing {
        final List<List<CartDiscountAllocation>> allocations = new ArrayList<>();
        final List<CartDiscountCode> codes = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        boolean freeShipping;
    }

    /**
     * A code applies when the shop knows it and the subtotal reaches its minimum. A percentage or
     * fixed amount is shared out over the lines by their subtotals (the last line takes the rounding
     * rest); a shipping code only frees the shipping.
     */
    private Pricing price(List<BigDecimal> subtotals, List<String> codes) {
        Pricing pricing = new Pricing();
        BigDecimal subtotal = sum(subtotals);
        for (int i = 0; i < subtotals.size(); i++) pricing.allocations.add(new ArrayList<>());
        for (String code : codes) {
            JSONObject discount = discounts.get(code.toUpperCase(Locale.ROOT));
            CartDiscountCode view = new CartDiscountCode();
            view.code = code;
            view.applicable = discount != null && subtotal.signum() > 0 && subtotal.compareTo(dec(discount, "minimumSubtotal")) >= 0;
            pricing.codes.add(view);
            if (!view.applicable) continue;
            String type = discount.optString("type");
            if (type.equals("shipping")) {
                pricing.freeShipping = true;
                continue;
            }
            BigDecimal amount = round(type.equals("percentage") ? subtotal.multiply(dec(discount, "value")).movePointLeft(2) : dec(discount, "value").min(subtotal));
            BigDecimal left = amount;
            for (int i = 0; i < subtotals.size(); i++) {
                BigDecimal share = i == subtotals.size() - 1 ? left : round(amount.multiply(subtotals.get(i)).divide(subtotal, 10, RoundingMode.HALF_UP));
                left = left.subtract(share);
                CartDiscountAllocation allocation = new CartDiscountAllocation();
                allocation.code = code;
                allocation.discountedAmount = money(share);
                pricing.allocations.get(i).add(allocation);
            }
            pricing.total = pricing.total.add(amount);
        }
        return pricing;
    }

    // ---- products, orders, customers

    Storefront.Node node(ID id) {
        String key = String.valueOf(id);
        if (variants.containsKey(key)) return variant(variants.get(key));
        if (products.containsKey(key)) return product(products.get(key), true);
        if (orders.containsKey(key)) return order(orders.get(key));
        // Only variants, products and orders are resolved here, and any other global ID gives
        // null. The Storefront API's node query also resolves other types, such as collections.
        return null;
    }

    private Storefront.ProductVariant variant(JSONObject v) {
        JSONObject product = productOfVariant.get(gid("ProductVariant", v));
        Storefront.ProductVariant view = new Storefront.ProductVariant();
        view.id = new ID(gid("ProductVariant", v));
        view.title = v.optString("title");
        view.sku = v.optString("sku", null);
        view.price = money(dec(v, "price"));
        view.compareAtPrice = v.has("compareAtPrice") ? money(dec(v, "compareAtPrice")) : null;
        view.quantityAvailable = v.optInt("stock");
        view.availableForSale = view.quantityAvailable > 0;
        view.image = image(product, v.optInt("image"));
        view.product = product(product, false);
        view.selectedOptions = new ArrayList<>();
        JSONObject options = v.optJSONObject("options");
        for (Iterator<String> names = options == null ? Collections.emptyIterator() : options.keys(); names.hasNext(); ) {
            Storefront.SelectedOption option = new Storefront.SelectedOption();
            option.name = names.next();
            option.value = options.optString(option.name);
            view.selectedOptions.add(option);
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    private Storefront.Product product(JSONObject p, boolean withVariants) {
        Storefront.Product view = new Storefront.Product();
        view.id = new ID(gid("Product", p));
        view.title = p.optString("title");
        view.productType = p.optString("productType");
        view.vendor = p.optString("vendor");
        view.handle = p.optString("handle");
        view.images = new ArrayList<>();
        for (int i = 0; i < list(p, "images").size(); i++) view.images.add(image(p, i));
        view.variants = new ArrayList<>();
        if (withVariants) for (JSONObject v : list(p, "variants")) view.variants.add(variant(v));
        view.metafields = new ArrayList<>();
        List<HasMetafieldsIdentifier> wanted = (List<HasMetafieldsIdentifier>) args.get("metafields");
        for (JSONObject m : list(p, "metafields")) {
            Storefront.Metafield field = new Storefront.Metafield();
            field.namespace = m.optString("namespace");
            field.key = m.optString("key");
            field.value = m.optString("value");
            if (wanted == null) view.metafields.add(field);
        }
        for (int i = 0; wanted != null && i < wanted.size(); i++) {
            Storefront.Metafield found = null;
            for (JSONObject m : list(p, "metafields")) {
                if (m.optString("namespace").equals(wanted.get(i).namespace) && m.optString("key").equals(wanted.get(i).key)) {
                    found = new Storefront.Metafield();
                    found.namespace = wanted.get(i).namespace;
                    found.key = wanted.get(i).key;
                    found.value = m.optString("value");
                }
            }
            view.metafields.add(found);
        }
        return view;
    }

    /** The image URL carries the operation's transform as query parameters, as a CDN would take them. */
    private Storefront.Image image(JSONObject product, int index) {
        List<JSONObject> images = list(product, "images");
        if (index >= images.size()) return null;
        JSONObject img = images.get(index);
        Storefront.Image view = new Storefront.Image();
        view.id = new ID(gid("ProductImage", img));
        view.altText = img.optString("altText", null);
        StringBuilder url = new StringBuilder(img.optString("url"));
        ImageTransformInput t = (ImageTransformInput) args.get("transform");
        if (t != null) {
            param(url, "width", t.maxWidth);
            param(url, "height", t.maxHeight);
            param(url, "crop", t.crop == null ? null : t.crop.name().toLowerCase(Locale.ROOT));
            param(url, "scale", t.scale);
        }
        view.url = url.toString();
        return view;
    }

    private static void param(StringBuilder url, String name, Object value) {
        if (value != null) url.append(url.indexOf("?") < 0 ? '?' : '&').append(name).append('=').append(value);
    }

    /** Order lines are priced from the variants, with the order's discount code, tax and shipping. */
    private Storefront.Order order(JSONObject o) {
        JSONObject customer = customerOfOrder.get(gid("Order", o));
        String store = shop.optString("storeUrl");
        Storefront.Order view = new Storefront.Order();
        view.id = new ID(gid("Order", o));
        view.orderNumber = o.optInt("orderNumber");
        view.name = "#" + view.orderNumber;
        view.processedAt = Date.from(Instant.parse(o.optString("processedAt")));
        view.email = customer.optString("email");
        view.phone = customer.optString("phone", null);
        view.statusUrl = store + "/orders/" + o.optString("id") + "/status";
        view.customerUrl = store + "/account/orders/" + o.optString("id");
        view.financialStatus = o.optString("financialStatus");
        view.fulfillmentStatus = o.optString("fulfillmentStatus");
        view.cancelReason = o.optString("cancelReason", null);
        List<JSONObject> lines = list(o, "lines");
        List<BigDecimal> subtotals = new ArrayList<>();
        for (JSONObject line : lines) subtotals.add(dec(lineVariant(line), "price").multiply(BigDecimal.valueOf(line.optInt("quantity"))));
        Pricing pricing = price(subtotals, o.has("discountCode") ? Collections.singletonList(o.optString("discountCode")) : Collections.emptyList());
        view.lineItems = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) view.lineItems.add(orderLine(lines.get(i), pricing.allocations.get(i)));
        BigDecimal subtotal = sum(subtotals);
        BigDecimal taxable = subtotal.subtract(pricing.total);
        BigDecimal tax = round(taxable.multiply(dec(shop, "taxRate")));
        BigDecimal shipping = pricing.freeShipping ? BigDecimal.ZERO : dec(o, "shipping");
        view.subtotalPrice = money(subtotal);
        view.totalTax = money(tax);
        view.totalShippingPrice = money(shipping);
        view.totalPrice = money(taxable.add(tax).add(shipping));
        List<JSONObject> addresses = list(customer, "addresses");
        view.shippingAddress = addresses.isEmpty() ? null : address(addresses.get(0));
        view.successfulFulfillments = new ArrayList<>();
        for (JSONObject f : list(o, "fulfillments")) {
            Storefront.Fulfillment fulfillment = new Storefront.Fulfillment();
            fulfillment.trackingUrl = f.optString("trackingUrl", null);
            fulfillment.lineItems = new ArrayList<>();
            for (JSONObject line : list(f, "lines")) fulfillment.lineItems.add(orderLine(line, new ArrayList<>()));
            view.successfulFulfillments.add(fulfillment);
        }
        return view;
    }

    private JSONObject lineVariant(JSONObject line) {
        return variants.get(gid("ProductVariant", line.optString("variant")));
    }

    private OrderLineItem orderLine(JSONObject line, List<CartDiscountAllocation> allocations) {
        OrderLineItem view = new OrderLineItem();
        view.variant = variant(lineVariant(line));
        view.title = view.variant.product.title;
        view.quantity = line.optInt("quantity");
        view.discountAllocations = allocations;
        Map<String, String> attributes = new LinkedHashMap<>();
        JSONObject given = line.optJSONObject("attributes");
        for (Iterator<String> keys = given == null ? Collections.emptyIterator() : given.keys(); keys.hasNext(); ) {
            String key = keys.next();
            attributes.put(key, given.optString(key));
        }
        view.customAttributes = attributeList(attributes);
        return view;
    }

    /** A new customer with the e-mail (not yet taken) and password, who can then sign in. */
    Storefront.CustomerCreatePayload customerCreate(Storefront.CustomerCreateInput input) {
        Storefront.CustomerCreatePayload payload = new Storefront.CustomerCreatePayload();
        String email = input.email == null ? "" : input.email.trim().toLowerCase(Locale.ROOT);
        // A blank e-mail or password is reported with the code TAKEN here, whereas the Storefront
        // API reports a blank field with the code BLANK.
        if (email.isEmpty() || input.password == null || input.password.isEmpty() || customers.containsKey(email)) {
            Storefront.CustomerUserError error = new Storefront.CustomerUserError();
            error.code = Storefront.CustomerErrorCode.TAKEN;
            error.message = customers.containsKey(email) ? "Email has already been taken" : "Email and password are required";
            payload.customerUserErrors.add(error);
            return payload;
        }
        customers.put(email, new JSONObject(Map.of("id", String.valueOf(8000 + customers.size()), "email", email,
                "password", input.password, "orders", new JSONArray())));
        // The payload's customer field is left unset in this stub. The Storefront API returns the
        // newly created customer in the payload.
        return payload;
    }

    Storefront.CustomerAccessTokenCreatePayload customerAccessTokenCreate(Storefront.CustomerAccessTokenCreateInput input) {
        Storefront.CustomerAccessTokenCreatePayload payload = new Storefront.CustomerAccessTokenCreatePayload();
        JSONObject customer = input.email == null ? null : customers.get(input.email.trim().toLowerCase(Locale.ROOT));
        if (customer == null || !customer.optString("password").equals(input.password)) {
            Storefront.CustomerUserError error = new Storefront.CustomerUserError();
            error.code = Storefront.CustomerErrorCode.UNIDENTIFIED_CUSTOMER;
            error.message = "Unidentified customer";
            payload.customerUserErrors.add(error);
            return payload;
        }
        payload.customerAccessToken = new Storefront.CustomerAccessToken();
        payload.customerAccessToken.accessToken = UUID.randomUUID().toString().replace("-", "");
        payload.customerAccessToken.expiresAt = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        tokens.put(payload.customerAccessToken.accessToken, customer);
        return payload;
    }

    /**
     * The customer the token was given to (null for an unknown token), with the page of orders the
     * operation asks for: after the edge whose cursor is given, newest first with reverse.
     */
    Storefront.Customer customer(String token) {
        // Tokens never expire in this stub: the expiresAt given out at creation is never checked.
        // The Storefront API refuses a customer access token once it has expired.
        JSONObject c = token == null ? null : tokens.get(token);
        if (c == null) return null;
        Storefront.Customer view = new Storefront.Customer();
        view.id = new ID(gid("Customer", c));
        view.email = c.optString("email");
        view.firstName = c.optString("firstName", null);
        view.lastName = c.optString("lastName", null);
        view.phone = c.optString("phone", null);
        view.orders = new Storefront.OrderConnection();
        Storefront.CustomerQuery.OrdersArguments page = (Storefront.CustomerQuery.OrdersArguments) args.get("orders");
        if (page == null) return view;
        List<JSONObject> all = new ArrayList<>(list(c, "orders"));
        if (page.reverse) Collections.reverse(all);
        int start = 0;
        while (page.after != null && start < all.size() && !gid("Order", all.get(start++)).equals(page.after)) { }
        for (int i = start; i < Math.min(all.size(), start + page.first); i++) {
            Storefront.OrderEdge edge = new Storefront.OrderEdge();
            edge.cursor = gid("Order", all.get(i));
            edge.node = order(all.get(i));
            view.orders.edges.add(edge);
        }
        view.orders.pageInfo.hasNextPage = start + page.first < all.size();
        return view;
    }

    private static Storefront.MailingAddress address(JSONObject a) {
        Storefront.MailingAddress view = new Storefront.MailingAddress();
        view.firstName = a.optString("firstName", null);
        view.lastName = a.optString("lastName", null);
        view.address1 = a.optString("address1", null);
        view.address2 = a.optString("address2", null);
        view.city = a.optString("city", null);
        view.province = a.optString("province", null);
        view.country = a.optString("country", null);
        view.zip = a.optString("zip", null);
        view.phone = a.optString("phone", null);
        return view;
    }

    // ---- helpers

    private static List<Attribute> attributeList(Map<String, String> map) {
        List<Attribute> list = new ArrayList<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            Attribute a = new Attribute();
            a.key = e.getKey();
            a.value = e.getValue();
            list.add(a);
        }
        return list;
    }

    private MoneyV2 money(BigDecimal amount) {
        MoneyV2 money = new MoneyV2();
        money.amount = round(amount).toPlainString();
        money.currencyCode = shop.optString("currency");
        return money;
    }

    private static BigDecimal sum(List<?> amounts) {
        BigDecimal total = BigDecimal.ZERO;
        for (Object a : amounts) {
            total = total.add(a instanceof CartDiscountAllocation ? new BigDecimal(((CartDiscountAllocation) a).discountedAmount.amount) : (BigDecimal) a);
        }
        return total;
    }

    private static BigDecimal round(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal dec(JSONObject o, String name) {
        return new BigDecimal(o.optString(name, "0"));
    }

    private static String gid(String type, JSONObject o) {
        return gid(type, o.optString("id"));
    }

    private static String gid(String type, String id) {
        return "gid://shopify/" + type + "/" + id;
    }

    private static List<JSONObject> list(JSONObject o, String name) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = o.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }
}
