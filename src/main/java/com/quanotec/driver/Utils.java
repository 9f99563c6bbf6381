/*
 * Scans a list of orders in order and reports whether any of them has the given id.
 */
package com.quanotec.driver;

import java.util.List;

public class Utils {

    public static boolean containsId(List<Order> orders, long id){
        for(Order order : orders){
            if(order.id == id){
                return true;
            }
        }
        // An empty list also ends here and returns false.
        return false;
    }
}
