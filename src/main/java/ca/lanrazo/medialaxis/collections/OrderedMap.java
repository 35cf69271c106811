package ca.lanrazo.medialaxis.collections;

import java.util.AbstractMap;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * An ordered map that maintains elements in sorted order using a provided comparator.
 * 
 * Unlike TreeMap, this implementation:
 * - Uses a doubly linked list instead of a balanced binary tree
 * - Provides O(n) search/insert/remove
 * - Supports bidirectional traversal through NodeRef handles
 * 
 * The order is determined by a BiPredicate which should return true if
 * a should come before b (i.e., a is "less than" b).
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class OrderedMap<K, V>
{
    /**
     * Each node is linked into exactly one list; prev and next are null once it is unlinked, and
     * removed stays true so stale NodeRefs can detect it.
     */
    private static class Node<K, V>
    {
        final K key;
        V value;
        Node<K, V> prev;
        Node<K, V> next;
        boolean removed;  // Set to true when node is removed from the map
        
        Node(K key, V value)
        {
            this.key = key;
            this.value = value;
        }
    }
    
    /**
     * A reference to a node in the OrderedMap with efficient navigation.
     * Holding a NodeRef allows O(1) access to next/previous elements.
     * 
     * @param <K> the key type
     * @param <V> the value type
     */
    public static final class NodeRef<K, V>
    {
        /**
         * The wrapped node is never null: every NodeRef is built inside this class from a live
         * node.
         */
        private final Node<K, V> node;
        
        private NodeRef(Node<K, V> node)
        {
            this.node = node;
        }
        
        /**
         * Only the removed flag is checked; a ref held across clear() or removeNode() fails here
         * instead of reading a detached node.
         */
        private void checkValid()
        {
            if (node.removed)
            {
                throw new IllegalStateException("NodeRef accessed after removal from OrderedMap");
            }
        }
        
        /**
         * Get the key.
         * @throws IllegalStateException if the node has been removed from the map
         */
        public K getKey()
        {
            checkValid();
            return node.key;
        }
        
        /**
         * Get the value.
         * @throws IllegalStateException if the node has been removed from the map
         */
        public V getValue()
        {
            checkValid();
            return node.value;
        }
        
        /**
         * Set the value.
         * @throws IllegalStateException if the node has been removed from the map
         */
        public void setValue(V value)
        {
            checkValid();
            node.value = value;
        }
        
        /**
         * Convert this NodeRef to a Map.Entry.
         * @throws IllegalStateException if the node has been removed from the map
         */
        public Map.Entry<K, V> toEntry()
        {
            checkValid();
            // The entry is a snapshot; setValue on it does not write back into the map.
            return new AbstractMap.SimpleEntry<>(node.key, node.value);
        }
    }
    
    /**
     * Keys a and b count as equal when neither lessThan(a, b) nor lessThan(b, a) holds, so the
     * predicate must be a strict weak order for search and removal to agree with insertion.
     */
    private final BiPredicate<K, K> lessThan;
    private Node<K, V> head;
    private Node<K, V> tail;
    private int size;
    
    /**
     * Create an OrderedMap with the given comparator.
     * 
     * @param lessThan predicate where lessThan.test(a, b) returns true if a < b
     */
    public OrderedMap(BiPredicate<K, K> lessThan)
    {
        this.lessThan = lessThan;
        this.head = null;
        this.tail = null;
        this.size = 0;
    }
    
    /**
     * Clear all elements from the map.
     */
    public void clear()
    {
        // Every node is marked removed so NodeRefs handed out earlier throw rather than walk a
        // list that no longer exists.
        Node<K, V> curr = head;
        while (curr != null)
        {
            Node<K, V> next = curr.next;
            curr.removed = true;  // Mark as removed
            curr.prev = null;
            curr.next = null;
            curr = next;
        }
        head = null;
        tail = null;
        size = 0;
    }
    
    /**
     * Get the number of elements in this map.
     */
    public int size()
    {
        return size;
    }
    
    /**
     * Check if the map is empty.
     */
    public boolean isEmpty()
    {
        return size == 0;
    }
    
    /**
     * Insert a key-value pair into the map.
     * Existing entries are never replaced; a key equal to existing keys
     * is inserted after them.
     * 
     * @param key the key
     * @param value the value
     * @return a NodeRef to the inserted node
     */
    public NodeRef<K, V> put(K key, V value)
    {
        // Duplicate keys are allowed, so put never looks for an existing node and size grows on
        // every call.
        Node<K, V> newNode = new Node<>(key, value);
        
        // Empty list
        if (head == null)
        {
            head = tail = newNode;
            ++size;
            return new NodeRef<>(newNode);
        }
        
        // Find insertion point - search from head
        for (Node<K, V> curr = head; curr != null; curr = curr.next)
        {
            // Strictly-less stops before the first greater key and passes over equal ones, which
            // keeps equal keys in insertion order: putting 5 into [3, 5, 7] places it between the
            // old 5 and 7.
            if (lessThan.test(key, curr.key))
            {
                insertBefore(curr, newNode);
                return new NodeRef<>(newNode);
            }
        }
        
        // Insert at end
        insertAfter(tail, newNode);
        return new NodeRef<>(newNode);
    }
    
    /**
     * pos must be a live node of this list; a null prev means pos was the head.
     */
    private void insertBefore(Node<K, V> pos, Node<K, V> newNode)
    {
        newNode.next = pos;
        newNode.prev = pos.prev;
        
        if (pos.prev != null)
        {
            pos.prev.next = newNode;
        }
        else
        {
            head = newNode;
        }
        
        pos.prev = newNode;
        ++size;
    }
    
    /**
     * pos must be a live node of this list; a null next means pos was the tail.
     */
    private void insertAfter(Node<K, V> pos, Node<K, V> newNode)
    {
        newNode.prev = pos;
        newNode.next = pos.next;
        
        if (pos.next != null)
        {
            pos.next.prev = newNode;
        }
        else
        {
            tail = newNode;
        }
        
        pos.next = newNode;
        ++size;
    }
    
    /**
     * Get the value associated with a key.
     * @return the value or null if key not found
     */
    public V get(K key)
    {
        // A null result is ambiguous when null values are stored.
        Node<K, V> node = findNodeInternal(key);
        return node != null ? node.value : null;
    }
    
    /**
     * Remove a key and its value from the map.
     * @return the removed value or null if key not found
     */
    public V remove(K key)
    {
        Node<K, V> node = findNodeInternal(key);
        if (node == null)
        {
            return null;
        }
        
        removeNode(node);
        // The value is read after unlinking; removeNode clears only the links and flag, so it is
        // still intact.
        return node.value;
    }
    
    /**
     * Returns the first of several equal keys, since the list holds duplicates in insertion order.
     */
    private Node<K, V> findNodeInternal(K key)
    {
        for (Node<K, V> curr = head; curr != null; curr = curr.next)
        {
            // Check if keys are equal using both comparisons
            if (!lessThan.test(curr.key, key) && !lessThan.test(key, curr.key))
            {
                return curr;
            }
            
            // The list is sorted, so once the key is less than the current one no later node can
            // be equal and the scan ends early.
            if (lessThan.test(key, curr.key))
            {
                return null;  // Passed where it would be
            }
        }
        return null;
    }
    
    /**
     * node must be live in this map; calling this twice on the same node would decrement size
     * twice.
     */
    private void removeNode(Node<K, V> node)
    {
        if (node.prev != null)
        {
            node.prev.next = node.next;
        }
        else
        {
            head = node.next;
        }
        
        if (node.next != null)
        {
            node.next.prev = node.prev;
        }
        else
        {
            tail = node.prev;
        }
        
        // Mark as removed and clear pointers
        node.prev = null;
        node.next = null;
        node.removed = true;
        --size;
    }
    
    /**
     * Get the first (smallest) entry.
     * @return the first entry or null if map is empty
     */
    public Map.Entry<K, V> firstEntry()
    {
        if (head == null)
        {
            return null;
        }
        return new AbstractMap.SimpleEntry<>(head.key, head.value);
    }
    
    /**
     * Get the last (largest) entry.
     * @return the last entry or null if map is empty
     */
    public Map.Entry<K, V> lastEntry()
    {
        if (tail == null)
        {
            return null;
        }
        return new AbstractMap.SimpleEntry<>(tail.key, tail.value);
    }
    
    /**
     * Find the smallest entry with key >= the given key.
     * @param key the search key
     * @return the entry or null if no such entry exists
     */
    public Map.Entry<K, V> ceilingEntry(K key)
    {
        // Linear search from head to find first k >= key
        Node<K, V> curr = head;
        while (curr != null)
        {
            // The first node not less than key is the ceiling; equal keys qualify, so among
            // duplicates the earliest inserted is returned.
            if (!lessThan.test(curr.key, key))
            {
                // Found curr.key >= key, return this one
                return new AbstractMap.SimpleEntry<>(curr.key, curr.value);
            }
            curr = curr.next;
        }
        
        return null;
    }
    
    /**
     * Find the entry with the largest key < the given key.
     * @param key the search key
     * @return the entry or null if no such entry exists
     */
    public Map.Entry<K, V> lowerEntry(K key)
    {
        Node<K, V> curr = head;
        Node<K, V> result = null;
        
        while (curr != null)
        {
            // Sorted order means every node before the first key not less than key is a candidate,
            // and the last such node is the answer.
            if (lessThan.test(curr.key, key))
            {
                // curr.key < key, this is a candidate
                result = curr;
                curr = curr.next;
            }
            else
            {
                // curr.key >= key, stop
                break;
            }
        }
        
        return result != null ? new AbstractMap.SimpleEntry<>(result.key, result.value) : null;
    }
    
    /**
     * Find the smallest entry with key > the given key.
     * @param key the search key
     * @return the entry or null if no such entry exists
     */
    public Map.Entry<K, V> higherEntry(K key)
    {
        Node<K, V> curr = head;
        
        // Linear search from head to find first k > key
        while (curr != null)
        {
            // The first node strictly greater than key is the answer; all equal keys are skipped.
            if (lessThan.test(key, curr.key))
            {
                // Found key < curr.key, this is the result
                return new AbstractMap.SimpleEntry<>(curr.key, curr.value);
            }
            curr = curr.next;
        }
        
        return null;
    }
    
    /**
     * Get a NodeRef to the first (smallest) element.
     * @return the first node or null if map is empty
     */
    public NodeRef<K, V> firstNode()
    {
        return head != null ? new NodeRef<>(head) : null;
    }
    
    /**
     * Get a NodeRef to the last (largest) element.
     * @return the last node or null if map is empty
     */
    public NodeRef<K, V> lastNode()
    {
        return tail != null ? new NodeRef<>(tail) : null;
    }
    
    /**
     * Find a NodeRef to the smallest entry with key >= the given key.
     * @param key the search key
     * @return the node reference or null if no such entry exists
     */
    public NodeRef<K, V> ceilingNode(K key)
    {
        Node<K, V> curr = head;
        while (curr != null)
        {
            if (!lessThan.test(curr.key, key))
            {
                return new NodeRef<>(curr);
            }
            curr = curr.next;
        }
        return null;
    }
    
    /**
     * Find a NodeRef to the entry with the largest key < the given key.
     * @param key the search key
     * @return the node reference or null if no such entry exists
     */
    public NodeRef<K, V> lowerNode(K key)
    {
        Node<K, V> curr = head;
        Node<K, V> result = null;
        
        while (curr != null)
        {
            if (lessThan.test(curr.key, key))
            {
                result = curr;
                curr = curr.next;
            }
            else
            {
                break;
            }
        }
        
        return result != null ? new NodeRef<>(result) : null;
    }
    
    /**
     * Find a NodeRef to the smallest entry with key > the given key.
     * @param key the search key
     * @return the node reference or null if no such entry exists
     */
    public NodeRef<K, V> higherNode(K key)
    {
        Node<K, V> curr = head;
        
        while (curr != null)
        {
            if (lessThan.test(key, curr.key))
            {
                return new NodeRef<>(curr);
            }
            curr = curr.next;
        }
        
        return null;
    }
    
    /**
     * Get a NodeRef to the node before the given node (predecessor).
     * @param nodeRef the node reference
     * @return the predecessor node reference or null if no predecessor
     */
    public NodeRef<K, V> lowerNode(NodeRef<K, V> nodeRef)
    {
        // No removed check is made; a removed node has null links, so this returns null instead of
        // throwing.
        return nodeRef.node.prev != null ? new NodeRef<>(nodeRef.node.prev) : null;
    }
    
    /**
     * Get a NodeRef to the node after the given node (successor).
     * @param nodeRef the node reference
     * @return the successor node reference or null if no successor
     */
    public NodeRef<K, V> higherNode(NodeRef<K, V> nodeRef)
    {
        // Same as the predecessor form: a removed node yields null here.
        return nodeRef.node.next != null ? new NodeRef<>(nodeRef.node.next) : null;
    }
    
    /**
     * Check if this NodeRef points to the first element in the map.
     * @param nodeRef the node reference
     * @return true if this is the first element
     */
    public boolean isFirst(NodeRef<K, V> nodeRef)
    {
        // Compared by node identity, so two NodeRefs to the same node agree even though each call
        // creates a new wrapper.
        return nodeRef.node == head;
    }
    
    /**
     * Check if this NodeRef points to the last element in the map.
     * @param nodeRef the node reference
     * @return true if this is the last element
     */
    public boolean isLast(NodeRef<K, V> nodeRef)
    {
        return nodeRef.node == tail;
    }
    
    /**
     * Remove the element referenced by the given NodeRef.
     * The node is unlinked directly without searching.
     * 
     * @param nodeRef the node reference to remove
     * @return the value of the removed node, or null if nodeRef is invalid
     */
    public V removeByRef(NodeRef<K, V> nodeRef)
    {
        // Removal is idempotent: a ref that was already removed, or removed by clear(), returns
        // null and size is not touched again.
        if (nodeRef == null || nodeRef.node == null || nodeRef.node.removed)
        {
            return null;
        }
        
        // The value is read before unlinking so the caller gets what the node held at removal.
        V value = nodeRef.node.value;
        removeNode(nodeRef.node);
        return value;
    }
    
    /**
     * Find and return a NodeRef for the given key.
     * @param key the search key
     * @return the node reference or null if key not found
     */
    public NodeRef<K, V> findNode(K key)
    {
        Node<K, V> node = findNodeInternal(key);
        return node != null ? new NodeRef<>(node) : null;
    }
}
