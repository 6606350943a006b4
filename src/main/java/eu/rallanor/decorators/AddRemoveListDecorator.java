package eu.rallanor.decorators;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that remembers which elements were added to it and which were removed from it,
 * so only the changes need to be sent (new photos uploaded, removed ones deleted).
 * An element removed after being added counts as neither, and so does one added back after
 * being removed. Every change (add, addAll, set, remove, clear) goes through the recording.
 */
public class AddRemoveListDecorator<E> extends AbstractList<E> {

    private final List<E> mList = new ArrayList<E>();
    private final List<E> mAdded = new ArrayList<E>();
    private final List<E> mRemoved = new ArrayList<E>();

    public AddRemoveListDecorator() {
    }

    /**
     * Elements added and not removed since.
     */
    public List<E> getAdded() {
        return mAdded;
    }

    /**
     * Elements removed that were not added since.
     */
    public List<E> getRemoved() {
        return mRemoved;
    }

    @Override
    public E get(int index) {
        return mList.get(index);
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public void add(int index, E element) {
        mList.add(index, element);
        recordAdded(element);
    }

    @Override
    public E set(int index, E element) {
        E old = mList.set(index, element);
        recordRemoved(old);
        recordAdded(element);
        return old;
    }

    @Override
    public E remove(int index) {
        E old = mList.remove(index);
        recordRemoved(old);
        return old;
    }

    private void recordAdded(E element) {
        if (!mRemoved.remove(element)) {
            mAdded.add(element);
        }
    }

    private void recordRemoved(E element) {
        if (!mAdded.remove(element)) {
            mRemoved.add(element);
        }
    }
}
