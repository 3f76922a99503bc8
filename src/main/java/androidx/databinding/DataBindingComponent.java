package androidx.databinding;

/**
 * The binding component the data-binding compiler writes for an app: no module declares binding
 * adapters, so it has no members.
 */
public interface DataBindingComponent {
}
