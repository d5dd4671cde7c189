package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.CASRewriter;
import beldetia.naming.n2s.lex.data.AminoAcidStr;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.BridgeStr;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.EtherStr;
import beldetia.naming.n2s.lex.data.FusionDescriptor;
import beldetia.naming.n2s.lex.data.HydrazoneStr;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.LambdaValence;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.SpecialStr;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites a list of tokens into a single Str.
 * 
 * <p>
 * The "Revolution" rewriting algorithm is based upon an array of 'rules' that transform 
 * a sub-list of a list of tokens. Rules may return false without performing
 * anything. When a rule returns <b>true</b>, the rules are tried again from the first one.
 * </p>
 */
public class RevolutionParser {
	/**
	 * When true, parse0 and BracketRewriter print the token list after every rewrite together with
	 * the last rewriter's name, and parse prints each finished component; being static, it affects
	 * every parser at once.
	 */
	public static boolean debug = false;
	
	/**
	 * Tried in this order by rewriteOnce, and each round starts again at index 0, so an earlier
	 * entry always wins over a later one that could also match. A class listed several times with
	 * different pass values runs its stricter variant first: SubstituentWithLocant pass 0 sits
	 * well above passes 1 and 2, and many other rules get their chance in between. The same
	 * instances also serve the recursive parsing of bracket contents.
	 */
	final Rewriter[] rewriters = new Rewriter[]{
			new LocantEater(), //4 1'-biphenyl
			new EatBracketedLocants(), //(7aS)-
			new NumberGreekRewriter(), //3.alpha.
			new ComplexSpiro(), //decaspirotridecane
			new BracketRewriter(),
			new Epi(),
			new AcidModifier(),
			new Tolyl(),
			new Carbox(), 
			new Methylene(),
			new YleneDioxy(),
			new EthyleneGlycol(),
			new Phosphoro(),
			new CasMultiplierAtEnd(), //2-ethanol-1,4-diyl bis(phosphonate)
			new MultiplierDashRemover(), //tetra-phenylphosphonium
			
			new AtomModifierRewriter().pass(1), //2-ethylsulfanyl-1-phenylphosphane
			new Disulfide(),
			new Hydrogen(),
			new DoubleLocantBeforeRewriter(), //bis(3,5-dimethylphenyl)methanone
			
			new HeteroChainRewriter(),
			new PhenoIne(),
			new HeterAnthrene(),
			new SpecialPolyFused(),
			new AnnuleneRewriter(),
			new FusedLocantsBeforeLocants(), //3,6-[2,7]naphthyridine
			
			new BenzoFused(),
			new HantzschWidman(), //1,3-diaza-2,4,6,8,9-pentaphosphanaphthalene
			new LocantsBeforeRewriter().pass(0),
			new Ano(),
			new IsoSecTert(),
			
			new Cyclo(),
			new Fused(),
			new SimpleSpiro(),
			new ComplexSpiro(),  
			new SpiroMulStruct(),
			new Biphenyl(),
			
			new HydroRewriter(),
			new IndicatedHydroRewriter(),
			
			new HydroSaltFormer(),
			
			new SaltFormer(),
			
			new AlkylAmine(),
			new EndingWithoutLocant(),
			new RingAssemblyRewriter().pass(1),
			new ChineseEster(),
			new Lambda(),			
			new EndingWithLocant(),
			
			new StereoRewriter().pass(1),
			new AtomModifierRewriter().pass(2),
			new SubstituentWithLocant().pass(0),
			
			new StructureSuffixRewriter(),
			
			new EndingWithLocantBefore(),
			new Benzo(),			

			new SubstituentWithoutLocant().pass(0),
			
			new DetachedSubstituent().pass(1),
			
			new ExplicitSalt(),
			new SaltAggregator(),
			
			new StereoRewriter().pass(2),
			
			new ComplexRewriter(),
			new InvertedComplexRewriter(),
			
			new ExplicitEster().pass(1),
			new ImplicitEsterRewriter(),
			
			new Ion(), //-ium
			
			new DetachedSuffix().pass(0),
			new SeparateRewriter().pass(1),
			new DiDiEther(),
			
			new SpaceClass(),
			new AlcoholRewriter(),
			new SeparatedLocantStereoRewriter(),
			new SuffixWithHydro(), //1H- 
			new MultipliedAcid(),
			new EndingAsStructure(),
			new DashRemover(),			

			new NbSpRemover(),
			new MonoRemover(),
			new MultipliedStructureAfter().pass(0), //diacetylene
			new Poly(),
			new ThiolBreaker(),
			new Mustard(),
			new LocantsBeforeRewriter().pass(1),
			new AcetalRw(),
			new MultipliedStructure(),
			new DetachedSubstituent().pass(2),
			
			new DetachedSuffix().pass(1), //needed for gamma-chlorpropanal
			new SpaceSubstituent(),

			new BracketRewriter().pass(2),
			new BracketedLocants(),
			new SubLocantInsideBrackets(),
			
			new SubstituentWithLocant().pass(1),
			new LocantsBeforeRewriter().pass(2),
			new SubstituentWithLocant().pass(2),
			new LocantsBeforeRewriter().pass(3),
			new ExplicitEster().pass(2),
			
			new MultipliedStructureAfter().pass(1),//diethylthiophene
			new SeparateRewriter().pass(2),

			new SubstituentWithoutLocant().pass(1),
			new RingAssemblyRewriter().pass(2),
			new BracketRemover(),
			new IndicatedHydrogenSwapper(),
			new SpaceClass().pass(2),
			
			new StereoAtRadical(),
			new LostStereo(),			
	};
	
	/**
	 * Set by rewriteOnce after each success except for BracketRewriter, which sets it itself only
	 * when it unwraps a bracket; debugPrintStep reads it to label each printed step.
	 */
	private Rewriter lastRewriter;
	
	/**
	 * A Rewriter transforms some part of a list of tokens.
	 * <p>
	 * A Rewriter performing only a single, local rewriting, can implement 
	 * {@link PrettyRewriter} and only implement the rewrite method.
	 */
	abstract static class Rewriter{
		/** Restrict a rewriter to a certain pass of the {@link RevolutionParser} */
		int pass = -1;
		
		/** Restrict a rewriter to a certain pass of the {@link RevolutionParser} */
		Rewriter pass(int i){
			// Stores the pass number and returns this rewriter, so array entries can be built as
			// new X().pass(1); subclasses compare pass against constants to relax or tighten their
			// rules, and -1 means no pass was given.
			pass=i;
			return this;
		}
		
		/**
		 * Receives either the whole list or a subList view that starts at some index; removals and
		 * insertions on the view write through to the backing ArrayList, so a rule changes the
		 * real token list in place. Returns true only when it has rewritten something.
		 */
		abstract boolean rewrite(List<Token> tokens);
		
		//helper data
		static int applications = 0;
		/**
		 * Token immediately left of the sub-list passed to rewrite, or null when the whole list is
		 * being tried; the base search and the BackwardsRewriter search assign it.
		 */
		Token before;
		
		/**
		 * When set, a successful rewrite of a sub-list also deletes the separator just left of it,
		 * as the search below shows; subclasses switch these on in their constructors.
		 */
		boolean removeDashBefore = false;
		boolean removeSpaceBefore = false;
		
		/** A component parsed by this rewriter that is kept apart from the main structure */
		Str outsideComponent;
		
		/**
		 * True while the list being rewritten is the inside of a bracket; MultipliedStructure and
		 * SpaceClass read it, and BracketRewriter uses it through atNameEnd.
		 */
		boolean insideBrackets;
		
		/**
		 * Rewriter instances are shared between the top-level list and every nested bracket that
		 * BracketRewriter parses recursively, so the previous flag is saved here and restored in
		 * the finally block, even when the rule throws. Without this, finishing an inner bracket
		 * would leave the outer call still flagged as inside brackets.
		 */
		final boolean rewriteSomewhere(ArrayList<Token> tokens, boolean insideBrackets){
			boolean b = this.insideBrackets;
			this.insideBrackets = insideBrackets;
			try{
				return rewriteSomewhere(tokens);
			}finally{
				this.insideBrackets = b;
			}
		}

		/**
		 * Apply a rewriter where possible: first on the whole list, 
		 * then on sub-lists obtained by cutting elements from the left 
		 */
		boolean rewriteSomewhere(ArrayList<Token> tokens) {
			// The whole list is tried first with no left neighbour; only when that fails are the
			// tails starting at index 1 up to size-1 tried, left to right, each with before set to
			// the token just outside it.
			before=null;
			if(rewrite(tokens)) return true;
			
			for(int i=1;i<tokens.size();i++){
				before=tokens.get(i-1);
				if(rewrite(tokens.subList(i, tokens.size()))){
					// A dash left of the rewritten tail is dropped only when it is the first token
					// (i==1) or follows a structure, bracket or ending; for [2, -, X] rewritten
					// from index 2, the dash stays because a locant list precedes it.
					if(removeDashBefore && sep(before, "-")){
						//remove the dash left in front of the rewritten part
						if(i==1 || beforeDash(tokens.get(i-2))) tokens.remove(i-1);				
					}
					// A space just left of the tail is removed whenever removeSpaceBefore is set,
					// with no check of what precedes it.
					if(removeSpaceBefore && sep(before, " ")){
						tokens.remove(i-1);
					}
					return true;
				}
			}
			return false;
		}	
		
		public String getName(){
			// Used in debug output; a rewriter created with pass(1) prints as, for example,
			// StereoRewriter(pass 1).
			return getClass().getSimpleName()+(pass==-1? "" : "(pass "+pass+")");
		}
		
		@Override
		public String toString() {
			return getName();
		}
	}
	
	/**
	 * A {@link PrettyRewriter} does a single, local rewrite
	 * where some part of the input is reduced to a {@link Str}
	 */
	abstract static class PrettyRewriter extends Rewriter{
		/**
		 * Backing list during one rewriteSomewhere call; every cursor helper below reads and
		 * writes it relative to currentStart, the index where the current attempt begins.
		 */
		private ArrayList<Token> tokens;
		private int currentStart;

		/**
		 * Cursor as an offset from currentStart: helpers such as sep, name, multiplier and
		 * structure test the token at this offset and advance by one only when they match, so a
		 * failed test leaves the cursor where it was.
		 */
		int current;		
		
		/** Marker returned by {@link #multiplierOrPer()} for "per" */
		static final int PER = -2;
		
		/** 
		 * Does the actual rewriting. If anything was modified, return true.
		 * False otherwise. 
		 * 
		 * You should use {@link #get(int)}, {@link #remove(int)}, and {@link #add(int, Token)}
		 * etc for the transformation. The index 0 is the beginning of the list when this method starts 
		 */
		abstract boolean rewrite();
		
		@Override
		public String toString() {
			return tokens.toString() + " [start="+currentStart+"]";
		}
		
		/**
		 * The number of tokens available from the start of this rewrite
		 */
		int length(){return tokens.size()-currentStart;}
		
		/**
		 * Offsets are relative to currentStart and may be negative to look at tokens before the
		 * attempt; anything outside the list yields null instead of an exception, which lets rules
		 * probe ahead or behind without bounds checks.
		 */
		Token get(int i){
			i=i+currentStart;
			if(i<0 || i>=tokens.size()) return null;
			return tokens.get(i);
		}
		
		Token remove(int i){
			// Unlike get, this does not check bounds; each removal shifts every later token one
			// place left, which is why rules delete in descending offset order.
			return tokens.remove(currentStart+i);
		}
		
		/**
		 * Removes the tokens right after offset 0, one by one, until the removed token is o
		 * itself, so the token at offset 0 stays and o is removed too; o must lie after offset 0.
		 */
		void removeAfterFirst(Token o){
			while(tokens.remove(currentStart+1) != o);
		}
		
		/**
		 * Removes the token at offset 0 again and again until o sits there, keeping o and
		 * everything after it.
		 */
		void removeUntil(Token o){
			while(tokens.get(currentStart)!=o) tokens.remove(currentStart);
		}
		
		/**
		 * Remove all tokens before the cursor but the specified one
		 */
		void removeExcept(Token o){
			// Walks from current-1 down to 0 so that removals do not shift the offsets still to
			// visit; for [locants, -, S] with current 3 it removes the dash and the locants and
			// keeps S.
			for(int i=current;--i>=0;){
				if(get(i)!=o){
					remove(i);
				}
			}
		}

		/**
		 * A live view from the start of this attempt to the end of the list; changes through it
		 * reach the backing list.
		 */
		List<Token> tokens(){
			return tokens.subList(currentStart, tokens.size());
		}
		/**
		 * A live view of the tokens not yet consumed, from the cursor to the end.
		 */
		List<Token> remainingTokens(){
			return tokens.subList(currentStart+current, tokens.size());
		}
		
		/**
		 * Removes the consumed tokens at offsets 0 to current-1 and returns their names joined in
		 * order; the cursor is not reset, so callers that read on set current themselves, as
		 * Methylene does.
		 */
		String removeAllAndGetName(){
			return removeAndGetName(tokens(), 0, current-1);
		}
		
		/**
		 * Matches on the token's name through getName, so any token with that name matches here,
		 * while the static sep(Token,String) also requires a Separator.
		 */
		boolean sep(String s){
			Token t = get(current);
			if(t!=null && t.getName().equals(s)){
				current++;
				return true;
			}
			return false;
		}
		
		final boolean sep(Token t, String s){
			return RevolutionParser.sep(t, s);
		}

		/**
		 * Both calls always run, since |= does not short-circuit, so a zero-width space followed
		 * by a plain space is consumed as one gap; the result is true when either was present.
		 */
		final boolean space(){
			boolean res = sep(nbsp);
			res|=sep(" ");
			return res;
		}
		
		/** Test directly the value instead of name */
		boolean tok(String s){
			// Compares through isVal, the token's value, while name and nameE compare its name.
			Token t = get(current);
			if(t!=null && t.isVal(s)){
				current++;
				return true;
			}
			return false;
		}
		
		/**
		 * Tests the name of the next token (parameter)
		 * If this name matches, gets the token and moves on
		 */
		boolean name(String s){
			// Exact name comparison; nameE below also accepts names that UtilLegacy.isName treats
			// as equivalent.
			if(name(current,s)){
			current++;
			return true;
			}
			return false;
		}
		
		/**
		 * Tests the name of the next token (parameter)
		 * If this name matches, gets the token and strictly moves on
		 */
		boolean nameE(String s){
			if(nameE(current,s)){
				current++;
				return true;
			}
			return false;
		}
		
		/**
		 * Tests the name of the next token (parameter)
		 * If this name matches, gets the token and moves on, if this token is not a Str or 
		 * a Str without any suffix / substituent added
		 */
		boolean nameUnchanged(String s) {
			// Consumes the token like nameE, but when it is a Str already carrying suffixes or
			// substituents the cursor is moved back and false is returned, so only a bare token
			// counts.
			if(!nameE(s)) return false;
			Token t = get(current-1);
			if(!(t instanceof Str)) return true;
			
			Str st = (Str)t;
			if(st.suffixes==null && st.substituents==null) return true;
			
			current--;
			return false;
		}
		
		/**
		 * Looks at the given offset without moving the cursor.
		 */
		boolean name(int i,String s){
			Token t = get(i);
			return t!=null && t.getName().equals(s);
		}
		
		boolean name(int i,String s,String ss){
			Token t = get(i);
			if(t==null) return false;
			String name = t.getName();
			return name.equals(s) || name.equals(ss);
		}
		
		/**
		 * The name must be the given name or equivalent to the given name
		 */
		boolean nameE(int i,String s){
			// Equivalence is decided by UtilLegacy.isName through the static name(Token,String).
			return RevolutionParser.name(get(i),s);
		}
		
		/**
		 * Returns -1 and leaves the cursor when the token is not a Number of type MULTIPLIER or
		 * BOTH; otherwise returns its value and advances.
		 */
		int multiplier(){
			int i = RevolutionParser.multiplier(get(current));
			if(i!=-1) current++;
			return i;
		}
		
		/**
		 * Accepts a Number of any type, so a chain-length number also counts here.
		 */
		int anyMultiplier(){
			int i = RevolutionParser.anyMultiplier(get(current));
			if(i!=-1) current++;
			return i;			
		}
		
		/**
		 * Same as multiplier, except that a Number named bi yields 2 whatever its type.
		 */
		int cycloMultiplier(){
			int i = RevolutionParser.cycloMultiplier(get(current));
			if(i!=-1) current++;
			return i;
		}
		
		/**
		 * Parse a multiplier; a complex multiplier is only accepted before brackets
		 */
		int strictMultiplier() {
			int i = multiplier();
			if(i==-1) return i;
			beldetia.naming.n2s.lex.data.Number num = (beldetia.naming.n2s.lex.data.Number)get(current-1);
			// The cast is sound because multiplier returns a value other than -1 only for a
			// Number; a complex multiplier not followed by a bracket is given back by stepping the
			// cursor back.
			if(num.isComplexMultiplier() && !(get(current) instanceof BracketToken)){
				//act as if we had not parsed that complex multiplier
				current--;
				return -1;
			}
			return i;
		}
		
		/**
		 * Returns PER (-2) for per so callers can tell it apart from the -1 that means no
		 * multiplier.
		 */
		int multiplierOrPer(){
			if(name("per")) return PER;
			return multiplier();
		}
		
		Integer ionCharge(){
			// Reads the token at offset 1, not at the cursor; callers read one structure at offset
			// 0 first, so offset 1 is the token right after it.
			return ionCharge(get(1));
		}
		
		private static Integer ionCharge(Token t){
			if(!(t instanceof BracketToken)) return null;
			BracketToken b = (BracketToken) t;
			// Only a bracket whose sole content is a LocantList counts; for any other token null
			// is returned.
			if(  b.inside.size()!=1 || !(b.inside.get(0) instanceof LocantList)) return null;
			LocantList l = (LocantList) b.inside.get(0);
			// The list must be of type 4, and its first locant's value is the charge; Ion turns a
			// negative value into a negative charge.
			if(l.getLocantListType()!=4) return null;
			int charge =  l.getLocant(0).getValue();
			return charge;
		}
		
		/**
		 * Helper to test an expected boolean without moving the cursor: 
		 * if true, the cursor goes back one position
		 */
		boolean peek(boolean res){
			// Used as peek(sep(...)) or peek(structure()) to test what follows: the helper
			// advances on success and this steps back, leaving the cursor unchanged either way.
			if(res) current--;
			return res;
		}
		
		boolean peek(Token t){
			return peek(t!=null);
		}				
				
		/**
		 * Helper marking a match that is allowed to fail
		 * @param o
		 * @return true
		 */
		boolean optional(Object o){
			// Always true, so an advancing helper can be called inside an && chain, or as a
			// statement, with its failure ignored.
			return true;
		}
		
		/** the cursor is at the end of the available tokens */
		boolean eol(){
			return current+currentStart==tokens.size();
		}

		/** the cursor plus the given offset is at or beyond the end of the available tokens */
		boolean eol(int i) {
			// Tells whether no token remains i places past the cursor.
			return current+currentStart+i>=tokens.size();
		}
		
		/** this rewrite starts at the first token */
		boolean atBegining(){
			// True only when the attempt begins at index 0 of the list being rewritten, which
			// inside a bracket is the bracket's first token.
			return currentStart==0;
		}

		/** this rewrite starts at the first token or right after a space */
		boolean atBeginningOrAfterSpace(){
			// True when no token precedes the attempt or the preceding one is named as a space.
			return get(-1)==null || name(-1," ");
		}
		
		
		/** shorthand when this rewrite will consume everything until the end of the name */
		boolean atEnd(){
			return get(current)==null;
		}

		/** shorthand when this rewrite will consume everything until the end of the name or a space */
		boolean atEndOrBeforeSpace(){
			return get(current)==null || name(current," ");
		}
		
		/** shorthand when a rewriter has consumed everything until the end of the name, and current state is outside of brackets */
		boolean atNameEnd(){
			// Inside a bracket the end of the inner list is not the end of the whole name, hence
			// the insideBrackets test.
			return atEnd() && !insideBrackets;
		}
	
		/**
		 * inserts a token at the given offset
		 */
		void add(int i, Token t){
			// Offset relative to currentStart; inserting shifts later tokens right.
			tokens.add(currentStart+i, t);
		}
		
		void set(int i,Token t){
			tokens.set(currentStart + i,t);
		}
		
		Token nextToken(){
			return get(current++);
		}
		
		/**
		 * Accepts either a FusionDescriptor or a bracket holding exactly one LocantList, which
		 * FusionDescriptor.fromLocantList converts.
		 */
		FusionDescriptor fusion(){
			//locant list could still be in brackets
			Token t = get(current);
			if(t instanceof BracketToken){
				BracketToken b = (BracketToken) t;
				if(b.inside.size()==1 && b.inside.get(0) instanceof LocantList){
					LocantList ll = (LocantList) b.inside.get(0);
					t = FusionDescriptor.fromLocantList(ll);
				}
			}
			// When no FusionDescriptor results, null is returned with the cursor unmoved.
			if(!(t instanceof FusionDescriptor)) return null;
			current++;
			return (FusionDescriptor)t;
		}
		
		LocantList simpleLocants(){
			// locants(false,false) consumes a bare list and its following separator; when the list
			// is not of type 12 the cursor is put back, so nothing counts as consumed.
			int oldCurrent = current;
			LocantList res = locants(false,false);
			if(RevolutionParser.simpleLocants(res)) return res;
			current = oldCurrent;
			return null;
		}
		
		/**
		 * Returns the next LocantList and moves the cursor forward if any
		 */
		LocantList rawLocants(){
			// Unlike locants, no separator needs to follow the list.
			Token cur = get(current);
			if(!(cur instanceof LocantList)) return null;
			current++;
			return (LocantList) cur;
		}
		
		LocantList locantsFlex(){
			LocantList res = rawLocants();
			if(res==null) return null;
			// After the list, an optional dash and an optional to token are consumed as well.
			sep("-");
			sep("to ");
			return res;
		}
		
		LocantList locants(){
			return locants(true, false);
		}
		
		/**
		 * returns the next locant list followed by - or nbsp 
		 * or the next bracketed locant list, moving the cursor forward
		 */
		LocantList locants(boolean allowBrackets, boolean allowNbSp){
			// A bare list counts only when the next token is a dash or the zero-width space; list
			// and separator are both consumed and current advances by two.
			if(get(current) instanceof LocantList){
				Token next = get(current+1);
				if(sep(next,"-") || sep(next,nbsp)){
					current+=2;
					return (LocantList) get(current-2);
				}
				// A bare list without such a separator gives null even when allowBrackets is true,
				// since the bracket fallback is not reached.
				return null;				
			}
			// Falls back to a list alone in brackets, which is consumed as one token.
			if(allowBrackets) return bracketedLocants();
			return null;
		}
		
		/**
		 * Returns the next {@link LocantList} if it is alone inside brackets, 
		 * moving the cursor forward; returns null without moving the cursor otherwise
		 */		
		LocantList bracketedLocants(){
			if(get(current) instanceof BracketToken){
				BracketToken b = (BracketToken) get(current);
				// Brackets holding anything besides one LocantList are left for other rules.
				if(b.inside.size()==1 && b.inside.get(0) instanceof LocantList){
					current++;
					return (LocantList) b.inside.get(0);
				}
			}			
			return null;
		}
		
		AtomLocant atomLocant(){
			if(get(current) instanceof LocantList){
				LocantList l = (LocantList) get(current);
				// Only a list holding exactly one AtomLocant qualifies.
				if(l.size()==1 && l.getLocant(0) instanceof AtomLocant){
					current++;
					return (AtomLocant) l.getLocant(0);					
				}
				return null;
			}
			return null;
		}
		
		/**
		 * Returns the structure at the cursor and 
		 * move the cursor forward if any
		 */
		Str structure(){
			// Delegates to Token.getStructureMaybeInBrackets, so a bracket token may yield a
			// structure too; the cursor moves one token either way.
			Str res = structureMaybeInBrackets(get(current));
			if(res!=null) current++;
			return res;
		}
		
		/**
		 * Returns the structure at the cursor and 
		 * move the cursor forward if any
		 * 
		 * It won't match any SpecialStr, BridgeStr or HeteroAtomStr
		 */
		Str normalStructure(){
			Str res = structureMaybeInBrackets(get(current));
			// The type test comes before the cursor moves, so a rejected SpecialStr, BridgeStr or
			// HeteroAtomStr leaves the cursor in place.
			if(res instanceof SpecialStr || res instanceof BridgeStr || res instanceof HeteroAtomStr) return null;						
			if(res!=null) current++;
			return res;
		}		
		
		/**
		 * Only a token that is itself a Str; a bracket around a structure does not match.
		 */
		Str structureNoBracket(){
			Token t = get(current);
			if(t instanceof Str){
				current++;
				return (Str) t;
			}
			return null;
		}
		
		Hydro hydro(){
			Token t = get(current);
			if(t instanceof Hydro){
				Hydro h = ((Hydro)t);
				// Only a Hydro without locants; indicatedH below takes those with locants.
				if(h.getLocants()==null){
					current++;
					return h;
				}
			}
			return null;
		}
		
		Hydro indicatedH(){
			Token t = get(current);
			if(t instanceof Hydro){
				Hydro h = ((Hydro)t);
				if(h.getLocants()!=null){
					current++;
					return h;
				}
			}
			return null;
		}	
		
		HeteroAtomStr hetero(){ 
			Token t = get(current);
			if(!RevolutionParser.hetero(t))return null;
			current++;
			// The acceptance test is RevolutionParser.hetero; the result is built from the token
			// by HeteroAtomStr.create.
			return HeteroAtomStr.create(t);
		}
		
		EndingToken ending(){
			Token t = get(current);
			if(t instanceof EndingToken){
				current++;
				return (EndingToken) t;
			}
			return null;
		}
		
		BracketToken bracket(){
			Token t = get(current);
			if(t instanceof BracketToken){
				current++;
				return (BracketToken) t;
			}
			return null;
		}
		
		/**
		 * Tries the rule at each start position of the given tokens.
		 * The parser state is saved before and restored afterwards.
		 */
		@Override
		boolean rewriteSomewhere(ArrayList<Token> tokens){
			// Saves the list, start and cursor because BracketRewriter reaches this method again
			// on the same instance while parsing a nested bracket; the finally block restores them
			// even when a rule throws.
			ArrayList<Token> backup=this.tokens;
			int s = currentStart;
			int c = current;
			try{
				this.tokens=tokens;
				// Each start index from 0 upward is tried with the cursor reset to 0, and the
				// first success ends the search.
				for(int i=0;i<tokens.size();i++){
					currentStart=i;
					current=0;
					if(rewrite()){
						// Cleanup looks at offset -1, the token just before the rewritten part,
						// after the rule has changed the list.
						if(removeSpaceBefore && name(-1," ")){
							remove(-1);
						}
						// A dash or comma there is dropped only when a structure, bracket or
						// ending precedes it; at the very start get(-2) is null, so such a dash is
						// kept, unlike in the base search.
						if(removeDashBefore && name(-1,"-",",")){
							if(beforeDash(get(-2))){
								remove(-1);
							}
						}
						return true;
					}
				}
			}finally{
				this.tokens=backup;
				currentStart=s;
				current=c;							
			}
			return false;
		}

		@Override
		boolean rewrite(List<Token> tokens) {
			// PrettyRewriter replaces rewriteSomewhere, so this list-based entry point is not
			// reached by the search; calling it throws.
			throw new NameImportException.Failure("Not used in PrettyRewriter");
		}
	}
	
	/**
	 * A {@link BackwardsRewriter} tries its rule starting from the right end of the list
	 */
	abstract static class BackwardsRewriter extends Rewriter{
		@Override
		boolean rewriteSomewhere(ArrayList<Token> tokens) {
			// Starts at index size-2 and walks down to 1, so the rightmost matches are found first
			// and a tail holding only the last token is never tried; for five tokens the tails
			// start at 3, 2 and 1.
			for(int i=tokens.size()-1;--i>=1;){
				before=tokens.get(i-1);
				if(rewrite(tokens.subList(i, tokens.size()))){
					return true;
				}
			}
			// The whole list is tried last, with before cleared since nothing precedes it.
			before=null;
			if(rewrite(tokens)) return true;
			return false;
		}
	}
		
	/**
	 * A {@link GlobalRewriter} implements a rewriter that only rewrites
	 * starting at the first token
	 */
	abstract static class GlobalRewriter extends Rewriter{
		@Override
		boolean rewriteSomewhere(ArrayList<Token> tokens) {
			// Only the whole list is tried, so these rules apply only when their pattern starts at
			// the first token.
			before=null;
			if(rewrite(tokens)) return true;
			return false;
		}
	}
	
	/**
	 * Structures kept apart from the main one: outside components of rewriters, fragments that
	 * SeparateRewriter splits off, and finally the main result; parse marks each as root.
	 */
	List<Str> components = new ArrayList<>();
	/**
	 * Stereo descriptors that no rule attached, gathered by LostStereo and added to the main
	 * result in parse.
	 */
	LocantList lostStereo = null;
	/**
	 * The Unicode zero-width space U+200B, matched as a separator token name throughout the rules.
	 */
	static final String nbsp = "\u200b";
	public static final int NO_MUL = -1;
	
	private Str parse0(ArrayList<Token> tokens) throws NameFormatException{
		// Captured before any rewrite so the error message can show both the stuck state and the
		// starting tokens.
		String initialList = tokens.toString();
		do{
			debugPrintStep(tokens);
		}while(rewriteOnce(tokens, false));
		// Success means the rules reduced everything to one token; an empty list gives null, and
		// parse then adds no main component.
		if(tokens.size()==1) return tokens.get(0).toStructure();
		if(tokens.size()>=2) throw new NameImportException.ParseException("Could not parse: " + tokens + " in " + initialList);
		return null;
	}
	
	private void debugPrintStep(ArrayList<Token> tokens){
		if(debug){
			System.out.println(tokens + (lastRewriter==null ? "" : " <- " + lastRewriter.getName()));
		}
	}
	
	public static class NeedsParsing extends RuntimeException{
		/**
		 * One shared instance used as a signal; parse catches it to fall through to the full
		 * rewrite.
		 */
		public static final NeedsParsing instance = new NeedsParsing();
	}
	
	public Str parse(ArrayList<Token> tokens, boolean dataMining) throws NameFormatException{
		// A lone token is turned into a structure directly; if that throws NeedsParsing, the
		// method goes on with the full rewrite of the same list.
		if(tokens.size()==1){
			try{
				return handleSingleToken(tokens.get(0));
			}catch(NeedsParsing parsing){
				//continue with the full parsing
			}
		}
		// The reordered list returned here is the one every later step works on.
		tokens = new CASRewriter(tokens, dataMining).reorder();
		// A non-null ratio result is returned at once, so components and lostStereo play no part
		// for such names.
		Str res = Compound.parseRatio(tokens, dataMining);
		if(res!=null) return res;
		
		// Runs before parse0, so rules that look for a dash directly between two tokens are not
		// blocked by spaces around it.
		removeSpaceAroundDash(tokens);
		res = parse0(tokens);
		if(res!=null){
			// Leftover stereo descriptors go only onto the main structure, not onto separate
			// components.
			if(lostStereo!=null) res.addStereo(lostStereo);
			components.add(res);
		}
		for(Str s : components){
			// Every component, including those added by rewriters during parse0, is marked as
			// root.
			s.isRoot = true;
			if(debug) System.out.println(s.display());
		}
		// Two or more components are wrapped together, so a name split by SeparateRewriter or
		// ExplicitSalt comes back as one aggregate.
		if(components.size()==0) throw new NameImportException("Empty name");
		if(components.size()==1) return components.get(0);
		return new AggregateStr(components);
	}
	
	private void removeSpaceAroundDash(ArrayList<Token> tokens){
		// Recurses into brackets, so spaces around dashes inside brackets go as well.
		for(int i=0;i<tokens.size();i++){
			Token t = tokens.get(i);
			if(t instanceof BracketToken){
				removeSpaceAroundDash(((BracketToken)t).inside);
			}else if(i!=0 && t.is("-")){
				// A dash at index 0 is skipped. Spaces before the dash are removed while i moves
				// back to stay on the dash, then spaces after it: [A, space, space, -, space, B]
				// becomes [A, -, B].
				while(i>0 && tokens.get(i-1).is(" ")){
					i--;
					tokens.remove(i);
				}
				while(i<tokens.size()-1 && tokens.get(i+1).is(" ")){
					tokens.remove(i+1);
				}
			}
		}
	}
	
	private Str handleSingleToken(Token token){
		// Relies on Token.toStructure; the caller catches NeedsParsing from here.
		return token.toStructure();
	}
	
	/**
	 * Applies the first rewriter that succeeds on the tokens
	 */
	boolean rewriteOnce(ArrayList<Token> tokens, boolean insideBrackets){
		// An empty list has nothing to rewrite; returning false ends the loop in parse0 or in
		// BracketRewriter.
		if(tokens.isEmpty()) return false;
		Token last = tokens.get(tokens.size()-1);
		// Before any rule runs, a Str in last position is flagged as root; this happens on every
		// call, for bracket contents too.
		if(last instanceof Str) ((Str)last).isRoot = true;
		
		// First success wins and the loop returns at once, so only one rewrite happens per call.
		for(Rewriter w : rewriters){
			if(w.rewriteSomewhere(tokens, insideBrackets)){
				// applications is static, so it counts the successes of all rewriters in all
				// parser instances together.
				Rewriter.applications++;
				// A rewriter holding a non-null outsideComponent has it added to components after
				// its success.
				if(w.outsideComponent!=null) components.add(w.outsideComponent);
				if(!(w instanceof BracketRewriter)) lastRewriter = w;
				return true;
			}
		}
		return false;
	}


	static class CasMultiplierAtEnd extends Rewriter{

		@Override
		boolean rewrite(List<Token> tokens) {
			// Needs a dash at index 1 and a zero-width space at index 2.
			if(!(sep(get(tokens,1), "-") && sep(get(tokens,2), nbsp))) return false;
			//2-ethanol-1,4-diyl bis(phosphonate)
					
			if(tokens.get(0) instanceof LocantList){
				// After a locant list only the zero-width space is removed, leaving the list and
				// its dash for locant rules; after a multiplier both separators go, joining it to
				// what follows.
				tokens.remove(2);
				return true;				
			}else if (multiplier(tokens.get(0))!=-1){
				tokens.remove(2);
				tokens.remove(1);
				return true;				
			}
			return false;
		}
	}
	
	static class Biphenyl extends PrettyRewriter{
		/**
		 * 1,1'-biphenyl
		 */
		@Override
		boolean rewrite() {
			// The locants are optional; when given they must be 1,1 or 1,1'.
			LocantList locants = locants();
			if(locants!=null){
				if(locants.size()!=2) return false;
				if(!locants.getLocant(0).equals(SimpleLocant.One)) return false;
				if(!locants.getLocant(1).equals(SimpleLocant.One) && 
				   !locants.getLocant(1).equals(SimpleLocant.OnePrime)) return false;
			}
			
			if(!name("bi")) return false;
			
			Str phen = structure();
			if(!Str.is(phen,"phen")) return false;
			
			if(!name("yl")) return false;
			
			// Removes every consumed token before the cursor, including the phen token, whose Str
			// object is still held in phen and reused below.
			int i=current;
			while(--i>=0){
				remove(i);
			}
			
			// The phen structure is renamed and given a new value to serve as the ring of the
			// assembly.
			phen.setName("benzene");
			phen.setValue("c1ccccc1 |$1;2;3;4;5;6$|");
			
			// Without locants the default 1,1' is used; a given 1,1 is changed in place to 1,1',
			// so the list passed on is always 1,1'.
			if(locants==null){
				locants = LocantList.create(SimpleLocant.One,SimpleLocant.OnePrime);
			}else{
				if(locants.size()==2 && locants.getLocant(1).equals(SimpleLocant.One)){
					locants.getLocantsList().set(1, SimpleLocant.OnePrime);
				}
			}
			
			Str biphenyl = new RingAssemblyStr(2, phen, locants);
			biphenyl.setName("biphenyl");
			add(0,biphenyl);			
			return true;			
		}
	}
	
	static class Phosphoro extends Rewriter{
		/**
		 * phosphoro + multiplier + atom + ite/idite/ate/idate
		 */
		@Override
		boolean rewrite(List<Token> tokens) {
			// Pattern: phosphoro, multiplier, a monoatomic Str, then ite, id ite, ate or id ate.
			if(!name(tokens,0,"phosphoro")) return false;
			int mul = multiplier(get(tokens,1));
			if(mul==-1) return false;
			
			if(!(get(tokens,2) instanceof Str)) return false;
			Str atom = (Str)get(tokens,2);
			if(!atom.isMonoAtomic()) return false;
				
			String ending;
			// max is the index of the final ending token: 3 normally, 4 when an id token comes
			// between.
			int max = 3;
			
			if(name(tokens,3,"ite")){
				ending = " |$0;0;0;0;$|";
			}else if(name(tokens,3,"id") && name(tokens,4,"ite")){
				ending = "  |$0;0;0;0;$|";
				max = 4;
			}else if(name(tokens,3,"ate")){
				ending = "=O  |$0;0;0;0;$|";
			}else if(name(tokens,3,"id") && name(tokens,4,"ate")){
				ending = "=O  |$0;0;0;0;$|";
				max=4;				
			}else{
				return false;
			}
			
			// The name joins tokens 0, 1, 2 and max, leaving out the id token when there is one.
			String name = tokens.get(0).toString() + tokens.get(1) + tokens.get(2) + tokens.get(max);
			
			// Removes indices max down to 0 so the indices still to remove are not shifted.
			for(int i=max;i>=0;i--) tokens.remove(i);
			
			//TODO complexMultiplier?
			String s = "P";
			// One bracketed atom branch per multiplied atom, then (O) branches until three exist;
			// for mul 2 and an atom value X the value starts P([X])([X])(O). A multiplier above 3
			// adds no (O) branch.
			for(int i=0;i<mul;i++){
				s+="(["+atom.getValue()+"])";
			}
			for(int i=mul;i<3;i++){
				s+="(O)";
			}
			s+=ending;
			
			tokens.add(0,StructureToken.create(name,s));
			return true;
		}
	}
	

	static class DetachedSuffix extends Rewriter{
		/**
		 * A suffix separated from its parent by a space
		 */
		@Override
		boolean rewrite(List<Token> tokens) {
			// Needs at least parent, space and one more token.
			if(tokens.size()<3) return false;
			
			Str parent = tokens.get(0).asStructure();
			if(parent==null) return false;
			if(!sep(get(tokens,1)," ")) return false;

			if(cannotHaveSuffix(parent)) return false;
			// In pass 0 the rule applies only at the list start, unless the parent is an
			// ElementStr.
			if(pass==0 &&  before!=null && !(parent instanceof ElementStr)) return false;
			
			LocantList locants = null;
			int cur=2;
			// An optional locant list with its dash may follow the space; cur then points past it,
			// at the optional multiplier.
			if(get(tokens,2) instanceof LocantList && 
			   sep(get(tokens,3),"-")){
				locants = (LocantList) tokens.get(2);
				cur=4;
			}
			
			// A missing multiplier counts as 1 and consumes no token.
			int mul = multiplier(get(tokens,cur));
			if(mul==-1){
				mul=1;
			}else{
				cur++;
			}
			
			// A ready-made Suffix token is attached directly; in pass 0 an ide suffix is left
			// alone.
			if(get(tokens,cur) instanceof Suffix){
				Suffix fix = (Suffix)tokens.get(cur);
				//2-propyl-1,3-dithiol-2-ide
				if(pass==0 && fix.endsWith("ide")) return false;				
				
				// Removes indices cur down to 1, keeping the parent at index 0.
				for(int i=cur;i>0;i--){
					tokens.remove(i);
				}
				fix.setSpaceSeparated(true);
				parent.addSuffix(fix);
				return true;				
			}
			
			Token t = get(tokens,cur);
			// amide and salt endings are left for other rules, and an on ending needs explicit
			// locants.
			if(isEnding(t)){
				//avoid messing with amide suffixes
				if(t.is("amide")) return false;
				if(t.is("salt")) return false;
				if(t.is("on") && locants==null) return false;
				
				for(int i=cur;i>0;i--){
					tokens.remove(i);
				}
				
				//naphthalene-2-amine
				Suffix fix = RevolutionParser.asSuffix(t, locants,mul);				
				// For [naphthalene, space, 2, -, amine] cur ends at 4, indices 4 down to 1 are
				// removed, and the parent gets an amine suffix at locant 2 with multiplier 1.
				fix.setSpaceSeparated(true);
				parent.addSuffix(fix);
				return true;				
			}
			
			// A nitrate after the space becomes mul substituents, all the same Str object, when it
			// is multiplied or the parent is monoatomic.
			if(t.is("nitrate") && (mul>1 || parent.isMonoAtomic())){
				Str nitrate = (Str) t;
				nitrate.setSpaceSeparated(true);
				for(int i=0;i<mul;i++){
					parent.addSubstituent(nitrate);						
				}
				for(int i=cur;i>0;i--){
					tokens.remove(i);
				}				
				return true;
			}
			
			return false;
		}
	}


	/**
	 * A substituent separated from its parent by a space, placed after the parent
	 */
	static class DetachedSubstituent extends PrettyRewriter{
		@Override
		boolean rewrite() {
			// Pattern: parent, space, optional locants with dash, optional multiplier,
			// substituent.
			Str parent = structure();
			if(!sep(" ")) return false;			
			LocantList locants = locants(); //optional as we also want tetra-bromo-phenyl, not just (2-bromophenyl)
			int mul = multiplier();
			Str sub = structure();
			
			if(parent==null || sub==null) return false;
			
			// Parents carrying a yl suffix are rejected.
			if(parent.hasSuffixName("yl")) return false;
			
			if(locants==null){

				// Without locants the pair must pass isDetachedSubstituent; mul clones are added,
				// each marked space separated and carrying the multiplier.
				if(!isDetachedSubstituent(parent,sub)) return false;
				
				if(mul==-1) mul=1;
				
				sub.setSpaceSeparated(true);
				sub.setMultiple(mul);
				
				for(int i=mul;--i>=0;){
					parent.addSubstituent(sub.clone());
				}
				// Removes offsets current-1 down to 1, so the parent stays at offset 0 and the
				// space, locants, multiplier and substituent go.
				for(int i=current;--i>0;){
					remove(i);
				}
				return true;
				
			}else{
				// The locant form applies only from pass 2.
				if(pass<2) return false;
				
				// getSimpleLocant must give a single locant; otherwise the rule does not apply.
				Locant l = locants.getSimpleLocant();
				if(l==null) return false;
				
				// The substituent must end the list, or be followed by a space whose next token is
				// not ether; peek puts the cursor back after testing the space.
				if(!(eol() || peek(sep(" ")) && !name(current+1,"ether"))) return false;
				
				// The substituent goes to the parent at that locant, without the space-separated
				// mark unless an ester follows below.
				parent.addSubstituent(l, sub);			
				for(int i=current;--i>0;){
					remove(i);
				}
				// After the removals the parent is at offset 0, so the cursor is reset to 1 to
				// read what follows it.
				current=1;

				// A trailing space and ester are consumed and removed as well, and the substituent
				// is then marked space separated.
				if(sep(" ") && name("ester")){					
					sub.setSpaceSeparated(true);
					for(int i=current;--i>0;){
						remove(i);
					}
				}
								
				return true;
			}
		}
		
		private boolean isDetachedSubstituent(Str parent,Str sub){
			// Ester parents and hydride are never detached substituents; from pass 2 the
			// substituent's own isDetachedSubstituent decides, and otherwise only a complex metal
			// parent that already has substituents and is no ion accepts one.
			if(sub.isEsterParent()) return false;//diethyl phosphate
			if(sub.is("hydride")) return false;//Gallium (2+),hydride				
			
			//diethyl ether	
			if(pass>=2 && sub.isDetachedSubstituent()) return true;
			
			//Magnesium(2+) 2H-chromen-2-ide
			if(parent.isComplexMetal() && parent.substituentCount()>0 && !isIon(parent)){
				return true;
			}
			return false;
		}
		
		private boolean isIon(Str s){
			// An ion here is a structure with an ion or ylium suffix.
			return s.hasSuffixName("ion") || s.hasSuffixName("ylium");
		}
	}



	static class AcidModifier extends PrettyRewriter{
		
		/**
		 * Replaces an oxygen of the acid by the modifier atom instead of adding a substituent
		 */
		@Override
		boolean rewrite() {
			
			// Skipped when the token before the attempt is a multiplier or per.
			int mul = RevolutionParser.multiplier(get(-1));
			if(mul!=-1 || name(-1,"per")) return false;
			
			// The modifier must be a hetero atom; oxygen (atomic number 8) is skipped here, and
			// nitrogen (7) is rejected once the acid is read.
			HeteroAtomStr modifier = hetero();
			if(modifier==null) return false;
			//ignore oxygen
			if(modifier.getAtno()==8) return false;

			// The acid must be a Str directly, not one inside brackets.
			Str acid = structureNoBracket();
			if(acid==null) return false;
			
			if(modifier.getAtno()==7) return false;
			
			if(modifier.substituents!=null) return false;
			
			if(!acid.isAcid()) return false;
			
			// replaceLastO is tried only on a StructureToken whose first atom is not
			// substitutable; on success the modifier token at offset 0 is removed, leaving the
			// changed acid.
			if(!acid.firstAtomSubstituable() && acid instanceof StructureToken && ((StructureToken)acid).replaceLastO(modifier)){
				remove(0);
				return true;
			}
			
			// An ido modifier that could not be placed makes the whole parse fail with a
			// RuntimeException rather than letting other rules try.
			if(modifier.getName().endsWith("ido")){
				throw new RuntimeException("Could not apply modifier " + modifier + " to " + acid);
			}
			return false;
		}
	}
	
	
	static class Tolyl extends Rewriter{
		
		Tolyl(){removeDashBefore=true;}
		
		@Override
		boolean rewrite(List<Token> tokens) {
			// Pattern: a locant list for which isOrthoMetaPara is true, a dash and a tol
			// structure.
			if(!(tokens.get(0) instanceof LocantList)) return false;
			LocantList locant = (LocantList) tokens.get(0);
			if(!locant.isOrthoMetaPara()) return false;
			if(!sep(get(tokens,1), "-")) return false;
			if(!name(tokens,2, "tol")) return false;
			
			Str tolyl = (Str)tokens.get(2);
			// If the structure refuses the locants nothing is removed; otherwise the locant and
			// dash go, and the dash before the match too.
			if(!tolyl.addLocantsBefore(locant)) return false;
			
			tokens.remove(1);
			tokens.remove(0);
			return true;
		}
	}

	
	/**
	 * carbox + acid ending
	 */
	static class Carbox extends Rewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			// Pattern: carbox followed by an acid EndingToken.
			if(!name(tokens, 0, "carbox")) return false;
			if(!(get(tokens,1) instanceof EndingToken)) return false;
			EndingToken acid = (EndingToken) get(tokens,1);
			if(!acid.isAcidEnding()) return false;
			// In the ending's value, Radical: followed by any spaces and 0 becomes Radical:1, so
			// Radical: 0 turns into Radical:1.
			if(acid.getValue().indexOf("Radical:")!=-1){
				acid.setValue(acid.getValue().replaceAll("Radical:[ ]*0", "Radical:1"));
			}
			
			// Only carbox is removed; the ending stays in the list.
			tokens.remove(0);
			return true;
		}
	}
	
	static class AtomModifierRewriter extends PrettyRewriter{
		
		/**
		 * thio, seleno, telluro applied to a parent
		 */
		@Override
		boolean rewrite() {
			// Pattern: modifier atom, an optional dash that must then be followed by a zero-width
			// space, and the parent.
			Str atom = structure();
			
			if(sep("-") && !sep(nbsp)) return false;
			
			Str parent = structure();			
			if(atom==null || parent==null) return false;
			// Rejected when the modifier is already modified or the parent already has
			// substituents.
			if(atom.isModified()) return false;
			if(parent.hasSubstituents()) return false;
			
			//3-thio
			if((name(-1, "-") && get(-2) instanceof LocantList) || get(-1) instanceof beldetia.naming.n2s.lex.data.Number){
				// When a locant with dash or a Number precedes the attempt, only a phen parent, or
				// a single atom locant two tokens back, lets the rule go on.
				if(!parent.is("phen") && !atomLocant(get(-2))) return false;
			}
			
			if(atom.is("thio") || atom.is("seleno") || atom.is("telluro")){
				// consumeAtom is told whether the attempt starts the list; if the parent refuses,
				// from pass 2 a phen parent not preceded by a Str is instead renamed to the atom
				// name plus phene and given a new value.
				if(!parent.consumeAtom(atom, get(-1)==null)){
					if(pass>1 && parent.is("phen") && !(get(-1) instanceof Str) ){
						parent.setName(atom.getName()+"phene");
						parent.setValue(atom.getValue() + "1cccc1 |$1;2;3;4;5$|");
					}else{
						return false;
					}
				}
				int i=current-1;
				while(--i>=0){
					remove(i);
				}
				return true;
			}
			else if(atom.is("peroxy")){
				if(parent.isAcid()){
					throw new RuntimeException("TODO: peroxy + acid");
				}
			}
			return false;
		}
		
		private boolean atomLocant(Token token) {
			if(!(token instanceof LocantList)) return false;
			LocantList l = (LocantList) token;
			if(l.size()!=1) return false;
			return l.getLocant(0) instanceof AtomLocant;
		}
	}
	
		
	static class AcidStructureEndingRewriter extends Rewriter{
		/**
		 * Cyclohexane carboxylic acid -> Cyclohexanecarboxylic acid
		 */
		@Override
		boolean rewrite(List<Token> tokens) {
			if(tokens.size()<2) return false;
			if(!(get(tokens,0) instanceof Str) || !(get(tokens,1) instanceof Str)) return false;
			
			Str parent = (Str)get(tokens,0);
			Str ending = (Str)get(tokens,1);
			if(!parent.isCyclic()) return false;
			if(!ending.getName().endsWith(" acid")) return false;
			
			Suffix acid = new Suffix(ending.getName(), ending.getValue(), null, 1,0);
			parent.addSuffix(acid);
			
			tokens.remove(1);
			return true;
		}
	}
		
	/**
	 * 1,3-diacetylene
	 */
	static class MultipliedStructureAfter extends Rewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			
			//diacetylene         
			if(before instanceof beldetia.naming.n2s.lex.data.Number) return false;
			
			int start=0;
			
			LocantList locants = null;
			LocantList secondLocants = null;
			
			//bond type of the locants for the substituent
			int ylLocantsBondType = 1;
			
			if(get(tokens,0) instanceof LocantList && sep(get(tokens,1),"-")){
				locants = (LocantList) get(tokens,0);
				if(locants.isStereo()) return false;
				start=2;
			}
			
			if(get(tokens,start) instanceof LocantList && sep(get(tokens,start+1),"-")){
				secondLocants = (LocantList) get(tokens,start);
				start+=2;
			}
			
			Str parent = structureMaybeInBrackets(get(tokens, start)); 
			
			if(parent!=null && name(tokens,start+1,"o")){
				start++;
			}
			
			//dithio
			if(parent==null){
				if(name(tokens,start,"di") && name(tokens,start+1,"thio") && multiplier(get(tokens,start+2))!=-1){
					if(secondLocants==null){
						secondLocants = LocantList.simpleList(1,2);
					}
					parent = (Str)tokens.get(start+1);
					parent.setValue("SS |$1;2$|");
					start++;
				}else{
					return false;
				}
			}
			
			if(secondLocants==null){
				if(sep(get(tokens,start+1),"-") && 
				   get(tokens,start+2) instanceof LocantList &&
				   sep(get(tokens,start+3),"-")){
					secondLocants = (LocantList) get(tokens,start+2);
					start+=3;
				}				
			}
			
			int multiplier = multiplier(get(tokens,start+1));
			if(multiplier==-1) return false;
			
			int multiplierYl = -1;
			
			if(name(tokens, start+2, "yl")){
				multiplierYl = multiplier;
				start+=2;
				multiplier = multiplier(get(tokens,start+1));				
				
				if(multiplier==-1) return false;
			}			
			
			if(pass==0 && multiplierYl==-1 &&  locants==null) return false;
			
			Str after = structureMaybeInBrackets(get(tokens, start+2));
			if(after==null) return false;
			
			//diacetylene (special case)
			if(locants!=null && 
			   multiplier(get(tokens,start+3))==multiplier &&
			   get(tokens,start+4) instanceof Str
			){
				Str next = (Str)get(tokens,start+4);
				next.addSubstituent(after);
				tokens.remove(start+3);
				tokens.remove(start+2);
				return true;
			}
			
			if(secondLocants!=null){
				secondLocants=secondLocants.expandOMP(multiplier);
				if(secondLocants.size()!=multiplier) return false;
			}
			if(locants!=null){
				locants=locants.expandOMP(multiplier);
				if(multiplier!=locants.size()) return false;				
			}
			if(cannotBeParent(parent)) return false;
			
			for(int i=start+2;i>=0;i--) tokens.remove(i);
			tokens.add(0,parent);
			
			if(parent.getName().equals("ethylene")){
				parent.setValue("CC");
			}
			parent.removeSuffixName("ylene");			
			parent.setName(parent.getName() + "bis");
			
			Suffix yl = null;
			
			if(multiplierYl!=-1 || after.is("oxy") || after.is("acetonitrile")){
				if(secondLocants==null){
					secondLocants = locants;
					locants=null;
				}				
			}
			
			if(secondLocants==null && locants!=null && locants.isOrthoMetaPara()){
				secondLocants = locants;
				locants=null;
			}
			
			boolean toParentSubstituents =  parent.substituents!=null && parent.substituents.size()==multiplier;

			if(secondLocants==null){
				Suffix parentYl = parent.getSuffix("yl");
				if(parentYl!=null && parentYl.hasLocant() && parentYl.getLocant().size()==multiplier){
					//biphenyl-2,3-diyl
					secondLocants = parentYl.getLocant();
					parent.removeSuffix(parentYl);
					toParentSubstituents = false;
				}else if ((parentYl = parent.getSuffix("ylidene"))!=null){
					if(parentYl.hasLocant() && parentYl.getLocant().size()*2 != multiplier){
						if(parentYl.getLocant().size()==multiplier){
							//move the locants on the parent to the substituent
							secondLocants = new LocantList();
							for(Locant l : parentYl.getLocant().getLocantsList()){
								secondLocants.addLocant(l);
							}
							parent.removeSuffix(parentYl);
							toParentSubstituents = false;
							ylLocantsBondType = 2;
						}
					}else{						
						if(!parentYl.hasLocant()){
							secondLocants = LocantList.simpleList(1, 1);
						}else{
							secondLocants = new LocantList();
							for(Locant l : parentYl.getLocant().getLocantsList()){
								for(int i=0;i<2;i++){
									secondLocants.addLocant(l);
								}
							}
						}
						parent.removeSuffix(parentYl);
						toParentSubstituents = false;						
					}
				}else if ((parentYl = parent.getSuffix("ylidyne"))!=null){
					if(!parentYl.hasLocant() || parentYl.getLocant().size()*3 == multiplier){
						if(!parentYl.hasLocant()){
							secondLocants = LocantList.simpleList(1, 1);
							secondLocants.tryAddLocant(new SimpleLocant(1));
						}else{
							secondLocants = new LocantList();
							for(Locant l : parentYl.getLocant().getLocantsList()){
								for(int i=0;i<3;i++){
									secondLocants.addLocant(l);
								}							
							}
						}
						parent.removeSuffix(parentYl);
						toParentSubstituents = false;
					}					
				}
			}
			
			if(secondLocants==null && parent.is("ethbis")){
				if(parent.hasSuffixName("amine")){
					secondLocants = new LocantList();
					for(int i=0;i<multiplier;i++){
						secondLocants.tryAddLocant(AtomLocant.create(i%2+1,'N'));
					}
				}else{
					secondLocants = LocantList.simpleList(1, 2);
				}
			}
			
			for(int i=0;i<multiplier;i++){
				Str currentAfter = after.cloneMe();
				
				if(locants!=null){
					Locant ylLocant = locants.getLocant(i);
					ylLocant.removePrimes();
					LocantList ylLocants = LocantList.create(ylLocant);
					if(ylLocantsBondType==1){
						yl = new Radical("yl", "1", ylLocants , 1);
					}else if(ylLocantsBondType==2){
						yl = new Radical("ylidene", "2", ylLocants, 1);
					}else{
						throw new RuntimeException();
					}
					currentAfter.addSuffix(yl);
				}
				
				Locant l = null;
				if(secondLocants!=null){
					l = secondLocants.getLocant(i);
				}
				
				if(toParentSubstituents){
					Str sub = parent.substituents.get(i);
					sub.removeSuffixName("ylene");
					sub.addSubstituent(l, currentAfter);
				}else{
					parent.addSubstituent(l, currentAfter);
				}
			}
			
			return true;
		}			
	}

	
	/**
	 *  5-methyl-2,3-dihydro-1H-indene
	 */
	static class SuffixWithHydro extends PrettyRewriter {

		@Override
		boolean rewrite() {		
			Str parent = structure();
			if(parent==null || !sep("-")) return false;
			if(parent.suffixes!=null || !parent.isCyclic()) return false;

			int start=current;
			int end=start;
			
			while(true){
				Token t = get(end);
				if(!(t instanceof Hydro)){
					if(end==start) return false;
					break;					
				}else{
					current++;
					end++;					
				}
			}
			
			optional(sep("-"));
			LocantList locants = locants();
			
			if(locants==null) return false;
			
			if(get(end).is("-")) remove(end);
			
			for(int i=end;--i>=start;){
				Hydro h = (Hydro)(get(i));
				parent.addHydro(h);
				remove(i);
			}
			
			return true;
		}
		
	}
	
	static class IndicatedHydrogenSwapper extends PrettyRewriter{
	
		/**
		 * Moves an indicated hydrogen in front of the locants before it
		 */
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			if(locants==null) return false;
			Hydro h = indicatedH();
			if(h==null) return false;
			if(sep("-")) remove(--current);	
			remove(current-1);
			add(0, h);
			return true;
		}
	}
	
	
	/**
	 * Magnesium(2+) 2H-chromen-2-ide
	 */
	static class Ion extends PrettyRewriter {
		
		@Override
		boolean rewrite() {		
			
			if(!(get(0) instanceof Str)) return false;
			Str parent = (Str)get(0);
			
			Integer charge = ionCharge();
			if(charge==null) return false;
			
			String value = (charge<0) ? "-" : "+";
			charge = Math.abs(charge);
			Suffix ion = new Suffix("ion", value,null,charge,7);				
			parent.addSuffix(ion);					
			remove(1);
			
			if(sep(get(1)," ") && name(2,"ion")){
				remove(2);
				remove(1);
			}
			
			return true;
		}
	}
	
	static class Lambda extends PrettyRewriter{
		
		Lambda(){
			removeDashBefore=true;
		}
		
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			if(locants==null || locants.size()!=1) return false;
			Locant l = locants.getLocant(0);
			if(!(l instanceof LambdaValence)) return false;
			
			Str s = structure();
			if(s==null) return false;
			
			LambdaValence lv = (LambdaValence) l;
			if(s.lambdaValence!=null) throw new RuntimeException("Double lambda valence");
			s.lambdaValence = lv;
			
			for(int i=current-1;--i>=0;){
				remove(i);
			}
			return true;
		}
	}
	
	/**
	 * dihydrogen + acid
	 */
	static class Hydrogen extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			int mulH = multiplier();
			if(mulH==-1 || !name("hydrogen") || !sep(" ")) return false;
			
			int removeStart = current;
			optional(multiplier());
			Str acid = structure();
			if(acid==null || !acid.isAcid()) return false;
			
			StructureToken h = new StructureToken("hydro", "[H+]");
			h.setSpaceSeparated(true);
			for(int i=mulH;--i>=0;){
				acid.addSubstituent(null, h.cloneMe());
			}
			for(int i=removeStart;--i>=0;){
				remove(i);
			}
			return true;
		}
	}
	
	/**
	 * diphosphate, triphosphate
	 */
	static class MultipliedAcid extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			int mul = multiplier();
			Str acid = structure();
			if(mul==-1 || acid==null || !acid.isAcid()) return false;
			if(!acid.is("phosphate")) return false;
			
			String acidSmi = "P(=O)([O-])O";
			StringBuilder smiles = new StringBuilder("[O-]");
			for(int i=mul;--i>=0;){
				smiles.append(acidSmi);
			}
			//the last oxygen is replaced by a charged one
			smiles.deleteCharAt(smiles.length()-1);
			smiles.append("[O-]");
			smiles.append(" |$ester;");
			
			int sp = mul+2;
			for(int i=0;i<2*mul;i+=2){
				String s = ";;"+sp+",ester;";
				if(i==0) s = "defCon"+s;
				smiles.append(s);
				if(i+2<2*mul) smiles.append(";");
				sp--;
			}
			smiles.append(sp).append(",ester");
			smiles.append("$|");
			
			acid.setName(Chem.diMultiplier(mul)+acid.getName());
			acid.setValue(smiles.toString());
			
			for(int i=current-1;--i>=0;){
				remove(i);
			}
			return true;
		}
	}
	
	/**
	 * Chains of hetero atoms like trisilane, disiloxane
	 */
	static class HeteroChainRewriter extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			int mul = multiplier();
			if(mul==-1) return false;
			
			HeteroAtomStr atom1 = hetero();
			if(atom1==null || atom1.isModified()) return false;
			if(!ParserUtilLegacy.isHeteroChainAtom(atom1)) return false;
			
			HeteroAtomStr atom2 = hetero();
			if(atom2!=null && !ParserUtilLegacy.isHeteroChainAtom(atom2)){
				atom2 = null;
				current--;
			}
			
			String name1 = atom1.getName();
			if(atom2==null && (name1.endsWith("ane") || name1.endsWith("an"))){
				if(get(-2) instanceof LocantList){
					LocantList locants = (LocantList) get(-2);
					if(locants.size()==2 && !(locants.getLocant(0) instanceof NonStdValenceLocant)) return false;
				}
			}else{
				if(Chem.isChalcogen(atom1.getAtno())) return false;
				if((atom2==null || !atom2.getName().endsWith("ane")) && !nameE("ane") && !followedByEne()
						&& !atom1.hasSuffixName("ane") && !atom1.hasSuffixName("ene")) return false;
			}
			
			for(int i=current-1;i>=0;i--){
				remove(i);
			}
			
			HeteroChainStr h;
			if(atom2==null){
				h = new HeteroChainStr(atom1, mul);
			}else{
				h = new HeteroChainStr(atom2, atom1, mul);
			}
			h.addSuffixes((atom2!=null ? atom2 : atom1).suffixes);
			add(0, str(h));
			return true;
		}
		
		/** looks ahead for an "ene" ending without moving the cursor */
		private boolean followedByEne(){
			int savedCurrent = current;
			try{
				optional(sep("-"));
				optional(locants());
				return nameE("ene");
			}finally{
				current = savedCurrent;
			}
		}
	}
	
	/**
	 * tetramethylene
	 */
	static class Methylene extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			int num = multiplier();
			if(num==-1) return false;
			if(!name("meth")) return false;
			if(!nameE("ylene")) return false;
			
			String name = removeAllAndGetName();
			Str methylene = PolyMethylene.create(name, num);
			add(0, methylene);
			current = 1;
			
			if(sep(" ") && name("glycol")){
				remove(2);
				remove(1);
				methylene.addSuffix(new Suffix("glycol", "O", (LocantList)null, 2, -1));
			}
			return true;
		}
	}
	
	static class MethyleneSuffix extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			Str methylene = structure();
			if(methylene==null || !methylene.nameEndsWith("methylene")) return false;
			optional(sep(" "));
			Str suffix = structure();
			if(suffix==null) return false;
			
			String value = suffix.getMolPublic().toFormat("smiles");
			Suffix s = new Suffix(suffix.getName(), value, (LocantList)null, 1, -1);
			methylene.addSuffix(s);
			
			for(int i=current;--i>0;){
				remove(i);
			}
			return true;
		}
	}
	
	/**
	 * methylenedioxy, ethylenedioxy
	 */
	static class YleneDioxy extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			String struc;
			if(name("meth")){
				struc = "OCO |$end1;;end2$|";
			}else if(name("eth")){
				struc = "OCCO |$loc1,end1;;;loc2,end2$|";
			}else{
				return false;
			}
			
			if(!nameE("ylene") || !name("di") || !name("oxy")) return false;
			
			String name = removeAllAndGetName();
			Str ylenedioxy = StructureToken.create(name, struc);
			add(0, ylenedioxy);
			return true;
		}
	}
	
	/**
	 * ethylene glycol, diethylenetriamine
	 */
	static class EthyleneGlycol extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			int num = multiplier();
			if(num==-1) num = 1;
			
			if(!name("eth") || !nameE("ylene")) return false;
			
			String atom;
			if(sep(" ")){
				if(!name("glycol")) return false;
				atom = "O";
			}else{
				int mulAmine = multiplier();
				if(mulAmine==-1 || !nameE("amine")) return false;
				if(mulAmine!=num+1) throw new NameImportException.ParseException("Invalid ethylene");
				atom = "N";
			}
			
			String name = removeAllAndGetName();
			String locs = " |$def";
			if(atom.equals("N")){
				locs += ",N";
			}else if(atom.equals("O")){
				locs += ",ester,mergeWithN";
			}
			
			String struc = atom;
			while(num-->0){
				struc += "CC"+atom;
				locs += ";;;";
			}
			
			if(atom.equals("N")){
				locs += "N'";
			}else if(atom.equals("O")){
				locs += "ester,mergeWithN";
			}
			locs += "$|";
			
			Str s = StructureToken.create(name, struc+locs);
			add(0, s);
			return true;
		}
	}
	
	static class EndingAsStructure extends Rewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			if(!(get(tokens,0) instanceof EndingToken)) return false;
			EndingToken ending = (EndingToken) get(tokens,0);
			if(!ending.isAcidEnding()) return false;
			
			tokens.remove(0);
			Str s = StructureToken.create(ending.getName(), ending.getValue());
			tokens.add(0, s);
			return true;
		}
	}
	
	static class DashRemover extends BackwardsRewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			if(tokens.size()<3) return false;
			if(!sep(get(tokens,1),"-")) return false;
			
			Token after = get(tokens,2);
			boolean structureBeforeStructure;
			if(after instanceof Str){
				structureBeforeStructure = true;
			}else if(after instanceof EndingToken){
				structureBeforeStructure = false;
			}else{
				return false;
			}
			
			Str s = structureMaybeInBrackets(get(tokens,0));
			if(s==null) return false;
			if(s.isParentOnly() && s.suffixCount()==0 && structureBeforeStructure) return false;
			
			tokens.remove(1);
			if(structureBeforeStructure){
				((Str)after).markAsModified();
			}
			return true;
		}
	}
	
	static class MultiplierDashRemover extends Rewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			if(tokens.size()<3) return false;
			if(!sep(get(tokens,1),"-") || get(tokens,2) instanceof LocantList) return false;
			if(anyMultiplier(get(tokens,0))==-1) return false;
			if(get(tokens,0).is("non")) return false;
			
			tokens.remove(1);
			return true;
		}
	}
	
	static class NbSpRemover extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			optional(sep("-"));
			if(!sep(nbsp)) return false;
			if(before instanceof LocantList && ((LocantList)before).isAllNumGreek()) return false;
			removeAllAndGetName();
			return true;
		}
	}
	
	static class MonoRemover extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			if(!name("mono")) return false;
			if(name("anhydride")) throw new NameImportException.ParseException("monoanhydride not supported yet");
			remove(0);
			return true;
		}
	}
	
	/**
	 * Removes brackets around a single ending
	 */
	static class BracketRemover extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			BracketToken b = bracket();
			if(b==null) return false;
			if(b.inside.size()!=1) return false;
			Token t = b.inside.get(0);
			if(!(t instanceof EndingToken)) return false;
			remove(0);
			add(0, t);
			return true;
		}
	}
	
	static class Poly extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			if(!name("poly")) return false;
			BracketToken b = bracket();
			if(b==null || b.inside.size()!=1) return false;
			remove(1);
			remove(0);
			add(0, b.inside.get(0));
			N2S.getState().warnApproximation("polymer not represented");
			return true;
		}
	}
	
	static class ThiolBreaker extends Rewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			if(!name(tokens,0,"thiole")) return false;
			tokens.remove(0);
			tokens.add(0, StructureToken.create("thi", "S"));
			tokens.add(1, new EndingToken("ol", "O"));
			return true;
		}
	}
	
	static class Benzo extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			Str s = structure();
			if(!Str.is(s,"benz")) return false;
			if(!sep("o")) return false;
			Token t = nextToken();
			if(RevolutionParser.multiplier(t)!=-1 || t instanceof FusionDescriptor) return false;
			remove(1);
			s.setValue("Cc1ccccc1 |$1;;2;3;4;5;6;$|");
			return true;
		}
	}
	
	static class Mustard extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			Str s = structure();
			if(s==null || !(s instanceof AminoAcidStr) || s.substituents!=null || !sep(" ")) return false;
			if(!nameUnchanged("mustard") && !nameUnchanged("nitrogen mustard")) return false;
			if(s.isCyclic()) return false;
			
			remove(2);
			remove(1);
			Str sub = new StructureToken("mustard-sub", "CCCl |$def$|");
			sub.setLocantInParent(AtomLocant.N);
			s.addSubstituent(sub);
			s.addSubstituent(sub.clone());
			return true;
		}
	}
	
	/**
	 * 2,2'-bipyridine
	 */
	static class RingAssemblyRewriter extends Rewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			if(tokens.size()<4) return false;
			if(!(tokens.get(0) instanceof LocantList)) return false;
			LocantList locants = (LocantList) tokens.get(0);
			if(!sep(get(tokens,1),"-")) return false;
			
			int multiplier = latinMultiplier(get(tokens,2));
			if(multiplier==-1 && pass>=2){
				multiplier = anyMultiplier(get(tokens,2));
			}
			if(multiplier==-1) return false;
			if(multiplier<2) return false;
			if(locants.size()!=multiplier) return false;
			
			Str parent = structureMaybeInBrackets(get(tokens,3));
			if(parent==null || parent.substituents!=null || !parent.hasLocants(locants.withoutPrimes())) return false;
			
			RingAssemblyStr s = new RingAssemblyStr(multiplier, parent, locants);
			for(int i=3;i>=0;i--){
				tokens.remove(i);
			}
			tokens.add(0, str(s));
			return true;
		}
	}
	
	static class AcetalRw extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			int mul = multiplier();
			if(mul==-1) return false;
			Str str = structure();
			if(str==null) return false;
			if(!sep(" ") || !nameUnchanged("acetal")) return false;
			
			Acetal acetal = new Acetal(mul, str);
			for(int i=current;--i>=0;){
				remove(i);
			}
			add(0, acetal);
			return true;
		}
	}
	
	/**
	 * Checks multiplied structures standing alone between spaces
	 */
	static class MultipliedStructure extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			if(insideBrackets) return false;
			if(!atBeginningOrAfterSpace()) return false;
			int mul = multiplier();
			if(mul==-1) return false;
			Str st = structure();
			if(st==null) return false;
			if(st.substituents!=null) return false;
			if(!atEndOrBeforeSpace()) return false;
			if(!st.isSalt() && !isEnding(st) && !st.isDetachedSubstituent()){
				throw new RuntimeException("Multiplied Structure");
			}
			return false;
		}
	}
	
	static class Oxide extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			Str s1 = structure();
			if(s1==null || !sep(" ") || !name("peroxide") || !sep(" ")) return false;
			Str s2 = structure();
			if(s2==null) return false;
			
			Str oxide = (Str) get(2);
			oxide.addSubstituent(null, s1);
			oxide.addSubstituent(null, s2);
			s1.setSpaceSeparated(true);
			s2.setSpaceSeparated(true);
			
			for(int i=current;--i>=0;){
				if(i!=2) remove(i);
			}
			return true;
		}
	}
	
	/**
	 * Separate fragments of the name become separate components
	 */
	class SeparateRewriter extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			boolean removedSpace = space();
			if(removedSpace && name(-1,"-")) return false;
			
			boolean removedDash = false;
			if(!removedSpace) removedDash = sep("-");
			
			int mul = multiplier();
			optional(space());
			
			Str s = structure();
			if(s==null) return false;
			if(!s.isSeparateFragment() && !s.isSubstituentOrSeparate()
					&& (pass<=1 || !s.isPossiblySeparateFragment())) return false;
			if(s.hasExplicitRadical()) return false;
			
			optional(name("salt"));
			
			if(removedDash && !eol()) return false;
			
			if(!s.isModified() && name(current," ") && (removedSpace || atBegining())
					&& (name(current+1,"hydride") || name(current+2,"hydride") && RevolutionParser.multiplier(get(current+1))!=-1)){
				current++;
				Token next = get(current++);
				int hydrideMul = 1;
				if(!next.is("hydride")){
					hydrideMul = RevolutionParser.multiplier(next);
					next = get(current++);
				}
				Str hydride = (Str) next;
				hydride.multiplicity = hydrideMul;
				s.addSubstituent(hydride);
			}else if(s.isComplexMetal() && !removedSpace && (!atBegining() || !eol())){
				return false;
			}
			
			if(!removedSpace) space();
			optional(sep("-"));
			
			for(int i=current;--i>=0;){
				remove(i);
			}
			
			if(mul==-1) mul = 1;
			for(int i=0;i<mul;i++){
				components.add(s.clone());
			}
			return true;
		}
	}
	
	/**
	 * ethyl methyl ester
	 */
	static class ExplicitEster extends GlobalRewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			if(tokens.size()<4) return false;
			
			int start = 0;
			ArrayList<Str> subs = new ArrayList<>();
			ArrayList<Locant> subLocants = new ArrayList<>();
			
			for(;!val(tokens,start,"ester");start++){
				LocantList locants = null;
				if(get(tokens,start) instanceof LocantList){
					locants = (LocantList) get(tokens,start++);
					if(name(tokens,start,"-")) start++;
				}
				
				int multiplier = multiplier(get(tokens,start));
				boolean explicitSingle = multiplier==1;
				if(multiplier==-1){
					multiplier = 1;
				}else{
					if(locants!=null && multiplier!=locants.size()) return false;
					start++;
				}
				
				if(structureMaybeInBrackets(get(tokens,start))==null) break;
				Str sub = structureMaybeInBrackets(tokens.get(start));
				if(sep(get(tokens,start+1)," ")) start++;
				if(sub.isSalt()) return false;
				
				for(int i=0;i<multiplier;i++){
					if(multiplier>1) sub = sub.cloneMe();
					sub.explicitSingle = explicitSingle;
					subs.add(sub);
					Locant l = null;
					if(locants!=null){
						l = locants.getLocant(i);
						if(pass<2 && !isEsterLocant(l)) return false;
					}
					subLocants.add(l);
				}
			}
			
			if(subs.isEmpty()) return false;
			if(!val(tokens,start,"ester")) return false;
			
			Str ester = new EsterStr();
			Str acid;
			if(sep(get(tokens,start+1)," ")){
				if(!(get(tokens,start+2) instanceof Str)) return false;
				acid = (Str) get(tokens,start+2);
				if(!acid.isEsterParent()) return false;
				tokens.remove(start+2);
				tokens.remove(start+1);
			}else if(subs.get(0).isEsterParent()){
				acid = subs.remove(0);
				if(subLocants.remove(0)!=null) return false;
				Str lastSub = subs.get(subs.size()-1);
				if(lastSub.suffixCount()==0){
					lastSub.addSuffix(new Radical("yl", "1", null, 1));
				}
			}else{
				if(!subs.get(subs.size()-1).isEsterParent()) return false;
				acid = subs.remove(subs.size()-1);
				if(subLocants.remove(subLocants.size()-1)!=null) return false;
			}
			
			for(int i=start+1;--i>=0;){
				tokens.remove(i);
			}
			tokens.add(0, ester);
			
			int loc = 0;
			for(Str sub : subs){
				sub.setSpaceSeparated(true);
				Locant l = subLocants.get(loc++);
				if(l instanceof StereoNumber){
					sub.addStereo((StereoNumber) l);
				}else{
					sub.setLocantInParent(l);
				}
				ester.addSubstituent(null, sub);
			}
			ester.addSubstituent(null, acid);
			return true;
		}
		
		private boolean isEsterLocant(Locant l){
			return l instanceof AtomLocant || l.isGreekLetter();
		}
	}
	
	/**
	 * Two structures directly followed by " ester": inserts the missing space
	 */
	static class ChineseEster extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			Str s1 = structure();
			if(s1==null) return false;
			Str s2 = structure();
			if(s2==null || !sep(" ")) return false;
			if(!tok("ester")) return false;
			
			if(s1.isEsterParent()){
				Str parent = s1;
				Str sub = s2;
			}else{
				if(!s2.isEsterParent()) return false;
				if(!atBegining()) return false;
				Str parent = s2;
				Str sub = s1;
			}
			add(current-3, Separator.space());
			return true;
		}
	}
	
	/**
	 * metal + ligand
	 */
	static class ComplexRewriter extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			Str center = structure();
			if(center==null) return false;
			Integer charge = ionCharge();
			if(charge!=null) current++;
			if(!sep(" ")) return false;
			
			int mul = multiplier();
			if(mul==-1 && charge!=null) mul = charge;
			
			Str ligand = structure();
			if(ligand==null || !ligand.hasComplex()) return false;
			if(center.isModified() || !center.isComplexMetal()) return false;
			
			for(int i=current;--i>=0;){
				remove(i);
			}
			ComplexStr complex = new ComplexStr(center, mul, ligand);
			add(0, complex);
			return true;
		}
	}
	
	/**
	 * ligand + metal
	 */
	static class InvertedComplexRewriter extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			int mul = multiplier();
			Str ligand = structure();
			if(ligand==null || !ligand.hasComplex()) return false;
			if(!sep(nbsp) && !sep(" ")) return false;
			
			Str center = structure();
			if(center==null) return false;
			Integer charge = PrettyRewriter.ionCharge(get(current));
			if(charge!=null) current++;
			if(mul==-1 && charge!=null) mul = charge;
			
			if(center.isModified() || !center.isComplexMetal()) return false;
			
			for(int i=current;--i>=0;){
				remove(i);
			}
			ComplexStr complex = new ComplexStr(center, mul, ligand);
			add(0, complex);
			return true;
		}
	}
	
	/**
	 * ethyl acetate
	 */
	static class ImplicitEsterRewriter extends Rewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			if(before!=null && !sep(before," ") && !sep(before,nbsp)) return false;
			
			LocantList locants = null;
			int start = 0;
			if(simpleLocants(tokens.get(0)) && sep(get(tokens,1),"-")){
				locants = (LocantList) tokens.get(0);
				if(locants.isOrthoMetaPara() || locants.isStereo()) return false;
				start = 2;
			}
			
			int multiplier = anyMultiplier(get(tokens,start));
			boolean explicitSingle = multiplier==1;
			if(multiplier!=-1){
				start++;
			}else{
				multiplier = 1;
			}
			
			if(structureMaybeInBrackets(get(tokens,start))==null
					|| !sep(get(tokens,start+1)," ")
					|| !(get(tokens,start+2) instanceof Str)) return false;
			
			Token next = get(tokens,start+3);
			if(next!=null && !next.is(" ")) return false;
			
			Str sub = structureMaybeInBrackets(tokens.get(start));
			Str parent = (Str) get(tokens,start+2);
			
			if(name(tokens,start+4,"ether") || name(tokens,start+4,"amide") || name(tokens,start+4,"hydride")) return false;
			if(parent instanceof SpecialStr || parent.isSeparateFragment()) return false;
			if(locants!=null && !parent.hasLocants(locants)) return false;
			
			if(!parent.isEsterParent()){
				if(SpaceClass.isSpaceClass(parent) || isEnding(parent) || !sub.isEsterParent()
						|| multiplier!=1 || locants!=null || sub.isSeparateFragment()) return false;
				//the ester parent comes first
				Str tmp = parent;
				parent = sub;
				sub = tmp;
			}
			
			if(sub.getName().endsWith("ine") && !parent.isAcid(true) && !sub.is("hydrazine") && !sub.hasExplicitRadical()) return false;
			if(parent.is("nitrate") && !sub.hasSuffixName("yl") && !sub.hasSuffixName("ol")) return false;
			
			if(locants!=null && multiplier!=locants.size()){
				throw new NameImportException.ParseException("Number of locants (" + locants.size()
						+ ") does not match multiplier (" + multiplier + ") in " + tokens);
			}
			
			if(cannotBeSubstituent(sub)) return false;
			if(isEnding(sub)) return false;
			
			tokens.remove(start+1);
			tokens.remove(start);
			while(start>=0){
				tokens.remove(start--);
			}
			tokens.add(0, parent);
			
			for(int i=0;i<multiplier;i++){
				if(multiplier>1) sub = sub.cloneMe();
				sub.setSpaceSeparated(true);
				sub.explicitSingle = explicitSingle;
				Locant locant = locants==null ? null : locants.getLocant(i);
				parent.addSubstituent(locant, sub);
			}
			return true;
		}
	}
	
	/**
	 * Joins the last space separated substituent to its parent
	 */
	static class SpaceSubstituent extends GlobalRewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			int start;
			for(start=tokens.size()-3;start>=0 && !sep(tokens.get(start+1)," ");start--);
			if(start<0) return false;
			
			if(structureMaybeInBrackets(tokens.get(start))==null) return false;
			Str sub = structureMaybeInBrackets(tokens.get(start));
			
			if(!(get(tokens,start+2) instanceof Str)) return false;
			Str parent = (Str) get(tokens,start+2);
			
			if(sub.isParentOnly() && parent.isParentOnly()) return false;
			if(!sub.is("hydrogen") && (SpaceClass.isSpaceClass(parent) || parent.is("disulfide") || parent.is("ester")
					|| parent.isEsterParent() || parent.is("acetal") || parent instanceof SaltStr)) return false;
			
			sub.setSpaceSeparated(true);
			tokens.remove(start+1);
			return true;
		}
	}
	
	/**
	 * di + A + di + B ether
	 */
	static class DiDiEther extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			int mul1 = multiplier();
			if(mul1!=2) return false;
			Str s1 = structure();
			if(s1==null) return false;
			int mul2 = multiplier();
			if(mul2!=2) return false;
			Str s2 = structure();
			if(s2==null) return false;
			if(!sep(" ") || !name("ether")) return false;
			
			remove(3);
			remove(2);
			remove(1);
			BracketToken b = new BracketToken(s1, s2);
			add(1, b);
			return true;
		}
	}
	
	/**
	 * Functional class names: ethyl methyl ketone, dimethyl ether, ...
	 */
	static class SpaceClass extends PrettyRewriter{
		
		static boolean isSpaceClass(Token t){
			if(!(t instanceof Str)) return false;
			String name = t.getName();
			return name.endsWith("oxide") || name.endsWith("one") || name.equals("ketoxime")
					|| name.equals("ketone oxime") || name.endsWith("ether") || name.equals("sulfide")
					|| name.equals("selenide") || name.equals("anhydride");
		}
		
		@Override
		boolean rewrite() {
			if(get(-1)!=null && !sep(get(-1)," ")) return false;
			
			Locant locant = null;
			if(pass>=2){
				LocantList locants = locants();
				if(locants!=null){
					if(locants.size()!=1) return false;
					locant = locants.getLocant(0);
				}
			}
			
			int subMul = multiplier();
			boolean explicitSingle = subMul==1;
			if(subMul==-1) subMul = 1;
			
			Str sub = structure();
			if(sub==null || !sep(" ")) return false;
			if(sub.is("hydrogen")) return false;
			
			int multiplicity = 1;
			if(!name("mon") && !name("mono") && name("di")){
				multiplicity = 2;
			}
			
			Str parent = structure();
			if(parent==null) return false;
			
			if(isComplexAlcoholEther(sub, parent, subMul)){
				Str tmp = parent;
				parent = sub;
				sub = tmp;
			}else if(!isSpaceClass(parent) && (!sub.is("sodium") || multiplicity!=1)){
				return false;
			}
			
			if(locant!=null && !parent.hasLocant(locant) && !parent.is("ether")) return false;
			
			if(parent.is("sulfide") || parent.is("selenide")){
				if(!sub.hasExplicitRadical()) return false;
				if(!parent.hasSubstituents()){
					int atno = parent.is("sulfide") ? 16 : 34;
					parent = new EtherStr(parent.getName(), atno);
				}
			}
			
			parent.multiplicity = multiplicity;
			String name = parent.getName();
			
			//symmetric class names: ether, ketone, sulfone, oxide
			if(subMul==1 && !explicitSingle && get(-1)==null && !insideBrackets
					&& (parent.isSimpleEther() || parent.is("ketone") || parent.is("sulfone")
						|| name.endsWith("oxide") && !name.startsWith("hydro"))
					&& parent.substituents==null
					&& (!parent.isSimpleEther() || !N2S.getOptions().expectGroup)){
				subMul = 2;
			}
			
			for(int i=current;--i>=0;){
				remove(i);
			}
			add(0, parent);
			
			if(isComplexAlcoholEther(parent, sub, subMul)){
				((EtherStr)parent).setEther(sub);
				return true;
			}
			
			if(sub.is("oxime") || sub.is("monoxime") || sub.is("monooxime")){
				sub.explicitSingle = explicitSingle;
				sub.multiplicity = subMul;
				parent.addSubstituent(locant, sub);
			}else{
				for(int i=0;i<subMul;i++){
					if(subMul>1) sub = sub.cloneMe();
					sub.setSpaceSeparated(true);
					sub.explicitSingle = explicitSingle;
					parent.addSubstituent(locant, sub);
				}
			}
			return true;
		}
		
		private boolean isComplexAlcoholEther(Str parent, Str sub, int subMul){
			return parent.is("ether") && sub.getName().endsWith("ol") && !sub.hasExplicitRadical() && subMul==1;
		}
	}
	
	/**
	 * ethyl alcohol
	 */
	static class AlcoholRewriter extends GlobalRewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			if(tokens.size()<3) return false;
			if(!(tokens.get(0) instanceof Str) || !sep(get(tokens,1)," ") || !name(tokens,2,"alcohol")) return false;
			
			Str parent = (Str) get(tokens,2);
			tokens.remove(1);
			Str sub = (Str) tokens.remove(0);
			sub.setSpaceSeparated(true);
			parent.addSubstituent(null, sub);
			return true;
		}
	}
	
	/**
	 * benzoxazole, 1,3-benzodioxole
	 */
	static class BenzoFused extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			LocantList locantsBefore = locants();
			if(locantsBefore!=null) optional(sep(" "));
			
			Hydro hydro = null;
			if(locantsBefore!=null){
				hydro = indicatedH();
				optional(sep("-"));
			}
			
			if(!(name("benz") && optional(sep("o")) || name("benzo"))) return false;
			
			LocantList locantsMiddle = new LocantList();
			ArrayList<HeteroAtomStr> heteros = new ArrayList<>();
			boolean iso = false;
			
			while(true){
				if(locantsBefore==null){
					optional(sep("-"));
					LocantList locants = locants();
					locantsMiddle.tryAddLocant(locants);
				}
				if(name("iso") || name("is")) iso = true;
				
				//split thiole / thieno into thi + ole
				if(nameE("thiole")){
					current--;
					add(current, StructureToken.create("thi", "S"));
					get(current+1).setName("ol");
				}else if(nameUnchanged("thien") || nameUnchanged("thieno")){
					current--;
					add(current, StructureToken.create("thi", "S"));
					remove(current+1);
					add(current+1, new EndingToken("ole", ""));
				}
				
				int next = parseHeteros(tokens(), current, heteros);
				if(heteros.isEmpty()) return false;
				if(next==-1 || next==current) break;
				current = next;
			}
			
			LocantList locants = locantsBefore!=null ? locantsBefore
					: locantsMiddle.size()>0 ? locantsMiddle : null;
			
			BenzoFusedStr.Type type;
			if(nameE("ole")){
				if(nameE("ine")){
					type = BenzoFusedStr.Type.Oline;
				}else{
					type = BenzoFusedStr.Type.Ole;
				}
			}else if(name("olane")){
				type = BenzoFusedStr.Type.Oline;
			}else if(name("yl")){
				type = BenzoFusedStr.Type.Ole;
				current--;
			}else if(nameE("ine")){
				type = BenzoFusedStr.Type.Ine;
			}else if(nameE("ane")){
				type = BenzoFusedStr.Type.Ane;
			}else if(nameE("epine")){
				type = BenzoFusedStr.Type.Epine;
			}else if(nameE("ocine")){
				type = BenzoFusedStr.Type.Ocine;
			}else if(nameE("onine")){
				type = BenzoFusedStr.Type.Onine;
			}else if(nameE("ecine")){
				type = BenzoFusedStr.Type.Ecine;
			}else{
				return false;
			}
			
			//default locants of the hetero atoms
			if(locants==null){
				switch(heteros.size()){
					case 1:
						locants = LocantList.simpleList(new int[]{1});
						break;
					case 2:
						if(iso){
							locants = LocantList.simpleList(1, 2);
						}else if(type==BenzoFusedStr.Type.Epine){
							locants = LocantList.simpleList(1, 4);
						}else if(type.ringSize==6){
							locants = LocantList.simpleList(1, 4);
						}else{
							locants = LocantList.simpleList(1, 3);
						}
						break;
					case 3:
						locants = LocantList.simpleList(1, 2, 3);
						break;
					default:
						return false;
				}
			}
			
			if(!setLocants(heteros, locants, type.ringSize)) return false;
			
			for(int i=current;--i>=0;){
				remove(i);
			}
			Str s = new BenzoFusedStr(type, heteros, locants);
			add(0, str(s));
			if(hydro!=null) s.addHydro(hydro);
			return true;
		}
	}
	
	/**
	 * Collects the hetero atoms starting at the given position.
	 * Returns the position after them, or -1 if the tokens do not fit
	 */
	static int parseHeteros(List<Token> tokens, int cur, ArrayList<HeteroAtomStr> heteros){
		while(true){
			if(name(tokens,cur,"imid")){
				heteros.add(new HeteroAtomStr("imid", 7));
			}else if(cur==0 && (name(tokens,cur,"pyr") || name(tokens,cur,"pyrr"))){
				heteros.add(new HeteroAtomStr(tokens.get(cur).getName(), 7));
			}else{
				int mul = multiplier(get(tokens,cur));
				if(mul==-1){
					mul = 1;
				}else{
					String name = tokens.get(cur).getName();
					if(name.endsWith("s") || name.equals("bi")) return -1;
					cur++;
				}
				
				Token atom = get(tokens,cur);
				if(atom==null) return cur;
				
				if(!atom.isMonoAtomic() && !atom.is("azo") && !atom.is("ox")){
					if(atom instanceof Str) return -1;
					if(mul>1) return -1;
					return cur;
				}
				if(atom.is("stannan")) return -1;
				if(atom.getValue().startsWith("C") || atom.is("oxy") || atom.is("hydroxy")
						|| atom.getValue().indexOf("Radical:")!=-1) return -1;
				if(atom.isModified()) return -1;
				
				String name = atom.getName();
				if(!atom.is("thio") && !atom.is("azo") && name.endsWith("o")) return -1;
				
				for(int i=0;i<mul;i++){
					HeteroAtomStr a = HeteroAtomStr.create(atom);
					if(a==null) return -1;
					heteros.add(a);
				}
			}
			cur++;
		}
	}
	
	public static boolean setLocants(ArrayList<HeteroAtomStr> heteros, LocantList locants, int ringSize){
		if(locants!=null){
			locants = locants.expandOMP(heteros.size());
			if(heteros.size()!=locants.size()) return false;
		}else if(heteros.size()==2 && ringSize==6){
			locants = LocantList.simpleList(1, 4);
		}else if(heteros.size()==2 && ringSize>3){
			locants = LocantList.simpleList(1, 3);
		}else if(heteros.size()==3 && ringSize==6){
			locants = LocantList.simpleList(1, 3, 5);
		}
		
		int locant = 0;
		for(HeteroAtomStr a : heteros){
			Locant l = locants!=null ? locants.getLocant(locant++) : new SimpleLocant(++locant);
			a.setLocantInParent(l);
		}
		return true;
	}
	
	/**
	 * Hantzsch-Widman names: 1,3-oxazole, thiazine, ...
	 */
	static class HantzschWidman extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			boolean iso = false;
			if(name("is") || name("iso")) iso = true;
			
			if(name(0,"ox") && nameE(1,"ine")){
				remove(1);
				remove(0);
				add(0, StructureToken.create("oxine", "OC1=CC=CC2=C1N=CC=C2 |$;;7;;5;;;;;;$|"));
				return true;
			}
			if(name(0,"az") && nameE(1,"ine")){
				throw new RuntimeException("azine is not yet supported");
			}
			
			LocantList locants = locants();
			if(locants!=null){
				if(locants.isStereo() || hasPrime(locants)) return false;
				if(locants.is(AtomLocant.S)) locants = LocantList.create(SpecialLocant.sym);
				if(!hasOne(locants)) return false;
				optional(space());
				optional(sep("-"));
			}
			
			ArrayList<HeteroAtomStr> heteros = new ArrayList<>();
			current = parseHeteros(tokens(), current, heteros);
			if(current==-1 || heteros.isEmpty()) return false;
			
			EndingToken ending = ending();
			String endingString = null;
			if(ending!=null){
				if(ending.equalsName("ol")){
					if(nameE("ine")){
						endingString = "oline";
					}else if(name("id")){
						endingString = "olid";
					}
				}
				if(endingString==null) endingString = ending.getName();
			}
			
			HantzschWidmanStr hw = HantzschWidmanStr.create(locants, heteros, endingString, iso);
			if(hw==null) return false;
			
			for(int i=current;--i>=0;){
				remove(i);
			}
			add(0, str(hw));
			return true;
		}
	}
	
	/**
	 * [18]annulene
	 */
	static class AnnuleneRewriter extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			int mul = multiplier();
			boolean benzo = false;
			if(name("benz")){
				if(!sep("o")) return false;
				benzo = true;
			}
			
			FusionDescriptor fusion = null;
			if(mul>=2) fusion = fusion();
			
			LocantList locants = bracketedLocants();
			if(locants==null) return false;
			
			int fusionSize = fusion==null ? -1 : fusion.size();
			if(mul!=fusionSize) return false;
			
			SimpleLocant l = locants.getSimpleLocant();
			if(l==null) return false;
			if(!nameE("annulene")) return false;
			
			Str annulene = new Annulene(l.getValue(), benzo, fusion);
			for(int i=current;--i>=0;){
				remove(i);
			}
			add(0, str(annulene));
			return true;
		}
	}
	
	/**
	 * phenoxazine, phenothiazine
	 */
	static class PhenoIne extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			if(!nameUnchanged("phen")) return false;
			optional(sep("o"));
			
			HeteroAtomStr hetero1 = hetero();
			if(hetero1==null) return false;
			
			HeteroAtomStr hetero2;
			if(nameE("phosphine")){
				hetero2 = new HeteroAtomStr("phosphine", 15);
			}else if(nameE("arsine")){
				hetero2 = new HeteroAtomStr("arsine", 33);
			}else{
				hetero2 = hetero();
				if(!nameE("ine")) return false;
			}
			
			for(int i=current;--i>=0;){
				remove(i);
			}
			add(0, str(PhenoIneStr.create(hetero1, hetero2)));
			return true;
		}
	}
	
	/**
	 * thianthrene
	 */
	static class HeterAnthrene extends Rewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			if(!hetero(tokens,0) || !name(tokens,1,"anthrene")) return false;
			tokens.remove(1);
			HeteroAtomStr hetero = HeteroAtomStr.create(tokens.remove(0));
			tokens.add(0, str(PhenoIneStr.create(hetero, null)));
			return true;
		}
	}
	
	/**
	 * tetracene, pentaphene
	 */
	static class SpecialPolyFused extends Rewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			int multiplier = multiplier(tokens.get(0));
			if(multiplier==-1) return false;
			
			Str s;
			if(name(tokens,1,"cene")){
				s = new Polyacene(multiplier, true);
			}else if(name(tokens,1,"cane")){
				s = new Polyacene(multiplier, false);
			}else if(name(tokens,1,"phene",true)){
				s = new Polyacene(multiplier, true, true);
			}else if(name(tokens,1,"phane")){
				s = new Polyacene(multiplier, false, true);
			}else{
				return false;
			}
			
			tokens.remove(1);
			tokens.remove(0);
			tokens.add(0, str(s));
			return true;
		}
	}
	
	/**
	 * Bridges: 1,4-ethanonaphthalene
	 */
	static class Ano extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			if(locants==null || locants.size()!=2) return false;
			
			int mul = multiplier();
			Str s;
			if(mul!=-1){
				String structure = "";
				for(int i=0;i<mul;i++){
					structure += "C";
				}
				s = new StructureToken(mul+"ano", structure);
			}else{
				s = structure();
				if(s==null) return false;
			}
			
			if(!name("ano")) return false;
			Str parent = structure();
			if(parent==null) return false;
			
			String name = removeAndGetName(tokens(), 0, current-2)+"!";
			Bridge b = new Bridge(name, locants, s);
			parent.addSubstituent(b);
			return true;
		}
	}
	
	/**
	 * epoxy, epithio bridges
	 */
	static class Epi extends PrettyRewriter{
		
		Epi(){
			removeDashBefore=true;
		}
		
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			int mul = multiplier();
			if(!name("epi")) return false;
			
			BridgeStr epi = (BridgeStr) get(current-1);
			if(epi.substituents!=null) return false;
			
			Str bridge = structure();
			if(bridge==null) return false;
			
			if(locants!=null) epi.locantsBefore = locants;
			epi.multiplier = mul;
			bridge.setName("epi"+bridge.getName());
			epi.addSubstituent(null, bridge);
			
			for(int i=current;--i>=0;){
				remove(i);
			}
			add(0, epi);
			return true;
		}
	}
	
	
	/**
	 * iso, sec and tert chains
	 */
	static class IsoSecTert extends PrettyRewriter {
		
		private enum Type{ISO,SEC,TERT}
		
		@Override
		boolean rewrite() {			
			Type type;
			if(tok("ISO")){
				type = Type.ISO;
			}else if(tok("SEC")){
				type =  Type.SEC;
			}else if(tok("TERT")){
				type = Type.TERT;
			}else{
				return false;
			}
			
			Str chain = structure();
			if(chain==null) return false;
			if(!chain.isChain(true)) return false;
			if(type==Type.SEC && chain.isModified()) return false;
			
			int i=current;
			while(--i>=0){
				remove(i);
			}
			Str s = create(type, chain);
			add(0,s);	
			return true;			
		}
		
		private Str create(Type type, Str chain){
			switch(type){
				case ISO:
					return IsoChainStr.create(chain);
				case SEC:
					return SecChainStr.create(chain);
				case TERT:
					return TertChainStr.create(chain);
				default:
					throw new RuntimeException("Unknown special chain type");
			}
		}
	}	
	
	/**
	 * Two locants before a structure: the second one is given to the structure
	 * or moved behind it, before its ending
	 */
	static class DoubleLocantBeforeRewriter extends BackwardsRewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			if(tokens.size()<5) return false;
			
			if(simpleLocant(tokens.get(0)) == null || 
			   !sep(get(tokens, 1),"-") ||
			   simpleLocant(tokens.get(2)) == null || 
			   !sep(get(tokens, 3),"-") ||
			   !(get(tokens, 4) instanceof Str) ||
			   !(get(tokens, 5) instanceof EndingToken || get(tokens, 5) instanceof Separator)
			){
				return false;
			}
			
			Str s = (Str) get(tokens, 4);
			LocantList ll = (LocantList) tokens.get(2);
			
			if(!s.hasLocants(ll)) return false;
			
			Token sep = tokens.remove(3);
			tokens.remove(2);
			
			if((get(tokens, 3) instanceof EndingToken) && !s.hasDefaultLocants()){
				tokens.add(3,sep);
				tokens.add(4,ll);
				tokens.add(5,sep);
			}else{
				s.addLocantsBefore(ll);
			}
			
			return true;
		}
	}	

	
	/**
	 * 1H-indene-2-yl
	 */
	static class StructureSuffixRewriter extends GlobalRewriter{
		@Override
		boolean rewrite(List<Token> tokens) {
			if(tokens.size()!=5) return false;
			
			if(get(tokens,0) instanceof Str && sep(get(tokens,1),"-") &&
			   simpleLocant(get(tokens,2))!=null && sep(get(tokens,3),"-") &&
			   (get(tokens,4) instanceof Str)){
				
				Str first = (Str)get(tokens, 0);
				Str second = (Str)get(tokens, 4);
				
				if(!first.isCyclic()) return false;
				
				//already yl				
				if(first.radical!=null && first.radical.hasLocant()){
					
					//1-butyl-3,3,5-trimethylcyclohexyl methyl carbonate
					
					Token sep = tokens.remove(3);
					LocantList locants = (LocantList)tokens.remove(2);
					first.radical.locant = locants;
					
					return true;
				}
						
				tokens.add(4, new EndingToken("yl","^1"));
				
				return true;
			}
			return false;
		}
	}	
	
	
	static class EatBracketedLocants extends PrettyRewriter {
	
		/**
		 * Bracketed locants consumed by the following structure
		 */
		@Override
		boolean rewrite() {
			LocantList locants = bracketedLocants();
			if(locants==null) return false;
			Str s = structure();
			if(s==null) return false;
			if(locants.getLocantListType()!=12) return false;
			if(!s.consumeBracketedLocants(locants)) return false;
			remove(0);
			return true;
		}
	}
	
	/**
	 * Bracketed locants placed before a structure
	 */
	static class BracketedLocants extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList locants = bracketedLocants();
			Str s = structure();
			if(locants==null || s==null) return false;
			if(!s.addLocantsBefore(locants)) return false;
			remove(0);
			return true;
		}
	}

	
	/**
	 * Locants placed before a structure
	 */
	static class LocantsBeforeRewriter extends BackwardsRewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			
			if(pass==0 && 
					!(before instanceof LocantList) && 
					!(before instanceof FusionDescriptor) &&
					(before!=null || !name(tokens,3,"o"))
			){
				return false;
			}
			
			if(!(tokens.get(0) instanceof LocantList)) return false;
						
			int pos=1;
			if(sep(get(tokens, 1),"-") || sep(get(tokens, 1),nbsp)) pos++;
									
			if(get(tokens,pos) instanceof Str){
				Str s = (Str)get(tokens,pos);
				
				if(s.isMonoAtomic() && !s.is("oxy") && !s.isMarkush()){
					return false;
				}
				
				LocantList ll = (LocantList)tokens.get(0);
				if(ll.isStereo()) return false;
				if(!s.tryAddLocantsBefore(ll,true)){
					if(pass<2) return false;
					if(pass<3 && !s.hasLocants(ll)) return false;
					if(!s.addLocantsToSubstituents(ll) && !s.addLocantsBefore(ll)) return false;
				}
				
				int i=pos;
				while(--i>=0){
					tokens.remove(i);
				}
				return true;				
			}
			
			return false;
		}
	}	
	
	
	/**
	 * diethyl disulfide, diethyl diselenide
	 */
	static class Disulfide extends GlobalRewriter{

		@Override
		boolean rewrite(List<Token> tokens) {
			int cur=0;
			if(get(tokens,cur) instanceof LocantList && 
			   sep(get(tokens,cur+1),"-")){

				LocantList locants = (LocantList) get(tokens, cur);
				if(locants.size()!=2) return false;
				if(!locants.getLocant(0).equals(SimpleLocant.One) ||
				   !locants.getLocant(1).equals(SimpleLocant.OnePrime)) return false;
				cur=2;
			}
			
			int mul =  multiplier(get(tokens,cur));
			if(mul==-1){
				mul=1;
			}else{
				cur++;
			}
			if(structureMaybeInBrackets(get(tokens,cur))==null){
				return false;
			}
			if(!sep(get(tokens,cur+1)," ")) return false;
			
			Str sub = structureMaybeInBrackets(tokens.get(cur));
			Str disulfide;

			if(name(tokens, cur+2,"disulfide")){
				disulfide = (Str) get(tokens,cur+2);
			}else if(name(tokens,cur+2,"di") && 
					(name(tokens, cur+3, "selenide") ||
					name(tokens, cur+3, "telluride")) 
			){
				//ethyl  di  selenide
				SaltStr salt = (SaltStr) tokens.get(cur+3);
				disulfide = new StructureToken("di"+salt.getName(), salt.getAtom()+salt.getAtom()+" |$ester;ester$|");
				tokens.set(cur+3,disulfide);
				tokens.remove(cur+2);
			}else{
				return false;
			}
			
			for(int i=cur+1;i>=0;i--){
				tokens.remove(i);
			}
			
			for(int i=0;i<mul;i++){
				if(mul>1){
					sub=sub.cloneMe();
				}
				sub.setSpaceSeparated(true);
				disulfide.addSubstituent(null,sub);
			}
			return true;
		}
	}
	
	
	/**
	 * Structure followed by " salt"; it becomes a separate component
	 */
	static class ExplicitSalt extends PrettyRewriter{
		
		ExplicitSalt(){
			removeSpaceBefore = true;
		}
		
		@Override
		boolean rewrite() {
			boolean atStart=false;
			boolean suspicious = false;
			if(!name(-1, " ") && !name(-1, ",")  && !name(-1, nbsp)){
				if(get(-1)==null){
					atStart=true;
				}else{
					suspicious=true;
				}
			}
			
			int mul = multiplier();
			if(mul==-1){
				mul=1;
			}else{
				optional(space());
			}
			
			Str s = structure();
			if(s==null || !sep(" ") || !name("salt")) return false;
			
			current--;
			
			EndingToken salt = ending();
			
			if(atStart && eol()) return false;
			
			if(suspicious && !s.isSubstituentOrSeparate()) return false; 
			
			s.addSuffix(suffix(salt,null,1));
			
			outsideComponent=s;
			outsideComponent.multiplicity=mul;
			
			int i=current;
			while(--i>=0){
				remove(i);
			}
			return true;
		}
	}
	
	/**
	 * hydro + atom + ide, kept as a separate component
	 */
	static class HydroSaltFormer extends PrettyRewriter{
		@Override
		boolean rewrite() {
			sep(" ");
			int mul = multiplier();
			if(mul==-1) mul = 1;
			if(hydro()==null) return false;
			Str atom = structure();
			if(atom==null || !atom.isMonoAtomic()) return false;
			if(atom.substituentCount()!=0) return false;
			if(!name("ide")) return false;
			
			if(sep(" ") && !name("salt")){
				current--;
			}
			
			int i=current;
			while(--i>=0){
				remove(i);
			}
			
			SaltStr salt = new SaltStr(atom, true);
			salt.multiplicity = mul;
			outsideComponent = salt;
			
			return true;
		}
	}
	
	/**
	 * atom + ide
	 */
	static class SaltFormer extends PrettyRewriter{	
		
		@Override
		boolean rewrite() {
			Str atom = structure();
			if(atom==null || !atom.isMonoAtomic()) return false;
			if(atom.substituentCount()!=0) return false;
			if(!name("ide")) return false;
			
			int i=current;
			while(--i>=0){
				remove(i);
			}
			
			SaltStr salt = new SaltStr(atom, false);
			add(0, salt);
			return true;
		}
	}	
	
	
	/**
	 * structure + space + salt
	 */
	static class SaltAggregator extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			atBegining();
			Str s = structure();
			if(s==null || !sep(" ")) return false;
			int mul = anyMultiplier();
			Token t = nextToken();
			if(t==null) return false;
			
			//diphenylphosphane sulfide
			if((t.is("sulfide") || t.is("selenide")) && s.hasExplicitRadical()) return false;
			if(!(t instanceof SaltStr)) return false;
			
			SaltStr salt = (SaltStr) t;
			if(salt.hasSubstituents()) throw new RuntimeException("Salt with substituents");
			
			int i=current;
			while(--i>=0){
				remove(i);
			}
			
			if(!salt.hasHydro()){
				Suffix suff;
				if(t.is("sulfide")){
					suff = new OxideSuffix("sulfide", "=S", 16,null,mul);
				}else{
					suff = new SaltEnding("ide", salt.getAtom(), mul, salt.getAtom(), salt.hasHydro());					
				}
				s.addSuffix(suff);
				add(0, s);
				return true;
			}else{
				AggregateStr a = new AggregateStr(s,salt);
				while(mul-->1) a.add(salt.clone());
				add(0,a);
				return true;
			}
		}
	}
	
	/**
	 * Parses the inside of brackets and removes the brackets when the inside parsed successfully.
	 */
	class BracketRewriter extends PrettyRewriter {
		
		@Override
		boolean rewrite() {
			Token whole = nextToken();
			
			if(!(whole instanceof BracketToken)) return false;

			//spiro components are rewritten one step at a time
			boolean onlyOneStep = name(-1,"spiro");
			
			ArrayList<Token> inside = ((BracketToken)whole).inside;
			
			if(inside.isEmpty() && Ambiguity.suspicious.allow()){
				remove(0);
				return true;
			}

			boolean doneSomething = false;
			
			//-(E)-
			if(inside.get(0).is("-")){
				inside.remove(0);
				doneSomething = true;
			}
			
			while(inside.size()>1){				
				
				//recursion
				boolean step = rewriteOnce(inside, true);
				
				if(!step){
					if(eol()){
						throw new RuntimeException("Could not parse: "+inside);
					}
					return doneSomething;
				}
				
				if(onlyOneStep){
					return true;
				}
				
				doneSomething = true;
				debugPrintStep(inside);				
			}
			
			if(inside.size()==0) throw new RuntimeException("Empty brackets");
			assert inside.size() == 1;
			
			Token t = inside.get(0);
			if(canRemoveSingle(t)){
				remove(0);
				add(0,t);
				lastRewriter = this;
				return true;
			}
			return doneSomething;
		}

		private boolean canRemoveSingle(Token t){
			//keep brackets of an unmodified last component after a space
			if(atNameEnd() && name(-1, " ") && !t.isModified()) return false; 
			if(t instanceof BracketToken) return true;
			if(t instanceof Str) if(pass>=2 || t instanceof RingAssemblyStr && !t.isModified()) return true;
			return false;
		}
	}
	
	static class StereoRewriter extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			LocantList stereos = locantsFlex();
			if(stereos==null) return false;
			
			//O-dibenzoyl-DL-tartaric acid 
			if(stereos.isGreek()){
				LocantList actualStereo = locants();
				if(actualStereo!=null && actualStereo.isStereoDL()){
					actualStereo.addLocantsToStereo(stereos);
					stereos = actualStereo;
				}
			}
			
			if(!stereo(stereos)) return false;
			
			Str parent = structureNoBracket();
			if(parent==null) return false;
			if(cannotHaveStereo(parent, stereos)) return false;
			
			//(2R)-2-hydroxy-3-(triphenylmethoxy)propanal
			if(pass==1 && anyStructureHas(stereos, remainingTokens())){
				if(!stereos.isStereoDL() ||  !(parent instanceof AminoAcidStr)) return false;
			}
			
			
			if(stereos.isUnbracketed() && stereos.size()==1 && stereos.getLocant(0) instanceof StereoNumber){
				StereoNumber s = (StereoNumber) stereos.getLocant(0);
				Str next = structure();
				if(next!=null && next.hasLocants(stereos) && s.isChiral()){
					next.addStereo(stereos);
					next.addSubstituent(s.getBasicLocant(), parent);
					int i=current-1;
					while(--i>=0){
						remove(i);
					}
					return true;					
				}else if(next!=null){
					current--;
				}
			}
			
			parent.addStereo(stereos);
			int i=current-1;
			while(--i>=0){
				remove(i);
			}
			return true;
		}
	
		private boolean cannotHaveStereo(Str parent,LocantList stereos){
			if(eol()) return false;
				
			//benzene-1,2-diol
			if(stereos.hasEZStereo() && !parent.hasSubstituents() && !parent.hasBondModifiers() && !parent.hasSuffixName("ylidene"))return true;
			return false;
		}	
	}
	static boolean stereo(Token t){
		if(!(t instanceof LocantList)) return false;
		LocantList l = (LocantList) t;
		if(l.getLocantListType()!=12) return false;
		
		for(Locant loc : l.getLocantsList()){
			if(!loc.isStereo()) return false;
		}
		return true;
	}
	
	/**
	 * A locant separated from the empty stereo descriptor of the structure
	 */
	static class SeparatedLocantStereoRewriter extends PrettyRewriter{
		/**
		 * dl-4-mercaptobenzene
		 */
		@Override
		boolean rewrite() {
			LocantList loc = locants();
			if(loc==null) return false;
			
			if(loc.size()!=1 || loc.getLocant(0).isNumGreekLocant()) return false;
			
			Str s = structureNoBracket();
			if(s==null) return false;
			
			LocantList stereos = s.getStereos();
			if(stereos==null) return false;
			
			if(!loc.neighbours(stereos, 3)) return false;
			if(stereos.size()!=1) return false;
			StereoNumber l = (StereoNumber) stereos.getLocant(0);
			if(!l.isEmpty()) return false;
			
			if(!l.isChiral()){
				//dl-tartarate
				if(!l.isDLconfiguration() || !loc.isGreek()){
					return false;
				}
			}
			
			if(!stereos.addLocantsToStereo(loc)) return false;
			removeUntil(s);			
			return true;
		}
	}
	
	
	/**
	 * Cyclohexane, von Baeyer ring systems
	 */
	static class Cyclo extends Rewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {
			
			int cur=0;
			
			int multiplier = cycloMultiplier(tokens.get(cur));
			if(multiplier!=-1) cur=1;
			
			if(!name(tokens,cur++,"cyclo")) return false;
			
			//cyclo octane
			if(name(tokens,cur," ")) cur++;
			
			LocantList ringNumbering = null;
			
			Token curToken = get(tokens, cur);
			curToken = resolveSingleBracketComponent(curToken);
			if(curToken instanceof LocantList){
				ringNumbering = (LocantList) curToken;
				cur++;
				if(ringNumbering.getLocantListType()!=0) return false;
				if(sep(get(tokens,cur), " ")) cur++;
			}
			
			if(multiplier!=-1 && ringNumbering==null) return false;
			
			HeteroChainStr heteroChain = null;
			if(get(tokens,cur) instanceof HeteroChainStr){
				heteroChain = (HeteroChainStr)get(tokens,cur);
			}
			
			int length=-1;
			
			if(ringNumbering==null){
				if(heteroChain!=null){
					length = heteroChain.getMultiplicity();
				}else if(get(tokens,cur) instanceof StructureToken){						
					StructureToken s = (StructureToken)tokens.get(cur);
					
					if(multiplier==-1 && s.getName().endsWith("ylene")){
						tokens.remove(0);
						return true;						
					}
					
					if(!s.isChain()) return false;
					length = s.basicSmiles().length();
				}
				else{
					length=chainLength(get(tokens,cur));
					if(length == -1) return false;
				}				
			}

			int atom = 6;
			int atom2 = -1;
			if(hetero(tokens, cur+1) && !get(tokens, cur).endsWith("an")){
				cur++;
				if(!name(tokens, cur,"carbon")){
					atom = HeteroAtomStr.create(tokens.get(cur)).getAtno();
				}
			}else if(heteroChain!=null){				
				atom = heteroChain.getAtom();
				atom2 = heteroChain.getAtom2();
			}			
			
			Str cycle;
			if(ringNumbering!=null){
				cycle = new VonBaeyerStr(ringNumbering, atom, atom2);				
			}else{
				cycle = new Cycle(length,atom,atom2);
			}
			int i=cur+1;
			while(--i>=0){
				tokens.remove(i);
			}
			tokens.add(0,str(cycle));
			return true;
		}
		
		private Token resolveSingleBracketComponent(Token t){
			if(!(t instanceof BracketToken)) return t;
			BracketToken b = (BracketToken) t;
			if(b.getInsideLength()!=1) return t;
			return (Token) b.getInside().get(0);
		}
	}
	
	/**
	 * Lets a structure consume the locants before it
	 */
	static class LocantEater extends PrettyRewriter {
	
		@Override
		boolean rewrite() {
			LocantList locants = locantsFlex();
			int mul = multiplier();
			Str s = structure();
			if(locants==null || s==null) return false;
			if(!s.consume(locants,mul)) return false;
			int i=current-1;
			while(--i>=0){
				remove(i);
			}
			return true;
		}
	}
	
	/**
	 * A number followed by a Greek letter locant: 3.alpha.
	 */
	static class NumberGreekRewriter extends PrettyRewriter {

		@Override
		boolean rewrite() {
			LocantList locants1 = simpleLocants();
			if(locants1==null) return false;
			sep("-"); //optional
			LocantList locants2 = simpleLocants();
			if(locants2==null) return false;
			
			Locant l1 = locants1.getLocant(locants1.size()-1);
			Locant l2 = locants2.getLocant(0);
			
			if(!l2.isGreekLetter()) return false;
			if(!l1.isSimpleNumber()) return false;
			
			((SimpleLocant)l1).greekLetter = ( (SimpleLocant)l2 ).getAsGreekLetter();
			int i=current;
			while(--i>=2){
				remove(i);
			}
			
			//move the remaining locants of the second list to the first one
			if(locants2.size()>1){
				locants2.removeLocant(0);
				for(Locant l : locants2.getLocantsList()){
					locants1.addLocant(l);
				}
			}
			
			return true;
		}
		
	}
	
	/**
	 * Unwraps bracketed locants following a fusion descriptor
	 */
	static class FusedLocantsBeforeLocants extends Rewriter{
	
		@Override
		boolean rewrite(List<Token> tokens) {
			if(!(get(tokens, 0) instanceof FusionDescriptor)) return false;
			if(!(get(tokens, 1) instanceof BracketToken)) return false;
			
			BracketToken bracket = (BracketToken) get(tokens, 1);
			if(bracket.inside.size()!=1) return false;
			
			Token inside = bracket.inside.get(0);
			if(!(inside instanceof LocantList)) return false;
			LocantList locants = (LocantList) bracket.inside.get(0);
			
			tokens.remove(1);
			tokens.add(1,locants);
			tokens.add(2,new Separator('-'));
			return true;
		}
	}
	
	/**
	 * naphtho[2,3-d]oxole
	 */
	static class Fused extends PrettyRewriter{
		@Override
		boolean rewrite() {
			int mul = multiplier();
			Str first = structureNoBracket();
			if(first==null) return false;
			
			if(!first.isCyclic()) return false;
			
			optional(sep("o"));
			optional(sep(" ") || sep("-"));
			
			FusionDescriptor fusion = fusion();
			if(fusion==null) return false;
			if(mul!=-1 && mul!=fusion.size()) return false;
			
			optional(sep(" ") || sep("-"));
			
			Str second = structure();
			if(second==null) return false;
			
			Token secondToken = get(current-1);
			while(get(0)!=secondToken){
				remove(0);
			}
			remove(0);
						
			Str fused = FusedStr.create(first, fusion,second);
			add(0,str(fused));
			return true;
		}	
	}
	
	/**
	 * Spiro[2.5]octane
	 */
	static class SimpleSpiro extends Rewriter{
		
		@Override
		boolean rewrite(List<Token> tokens) {			
			
			int cur = -1;
			
			int mul = multiplier(tokens.get(0));
			if(mul==-1){
				mul=1;
			}else{
				cur++;
			}
			
			cur++;
			if(!name(tokens,cur,"spiro")) return false;
			cur++;
			
			LocantList numbering = locantList(get(tokens, cur));
			if(numbering==null) return false;
			
			if(sep(get(tokens,cur+1)," ")){
				cur++;
			}
			cur++;
			
			Str second = structureMaybeInBrackets(get(tokens, cur));
			if(second==null) return false;
			for(int i=cur;i>=0;i--){
				tokens.remove(i);
			}
			
			MonoCyclicSpiroSytem s;
			if(second instanceof HeteroChainStr){
				HeteroChainStr h = (HeteroChainStr)second;
				if(h.hasBoth()){
					s= new MonoCyclicSpiroSytem(numbering,h.getAtom(),h.getAtom2());
				}else{							
					s= new MonoCyclicSpiroSytem(numbering,h.getAtom());
				}
			}else{
				s= new MonoCyclicSpiroSytem(numbering,6);
			}
			tokens.add(0,str(s));
			return true;
		}
	}
	

	
	/**
	 * locants + spiro + multiplier + component
	 */
	static class SpiroMulStruct extends PrettyRewriter {
	
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			if(!name("spiro")) return false;
			int mul = cycloMultiplier();
			Str component = structure();
			
			if(locants==null || mul==-1|| component==null) return false;
			
			Str s = new MultipliedSpiroStr(component, mul, locants);
			
			int i=current;
			while(--i>=0){
				remove(i);
			}
			
			add(0,str(s));
			return true;
		}	
	}
	
	/**
	 * spiro[A-locants-B-locants-C] systems
	 */
	static class ComplexSpiro extends Rewriter {
		@Override
		boolean rewrite(List<Token> tokens) {
			int start=0;
			
			int mul = multiplier(get(tokens, 0));
			if(mul!=-1){
				start++;
			}
			
			if(!name(tokens,start,"spiro")) return false;
			
			if(!(get(tokens,start+1) instanceof BracketToken)) return false;
			
			List<Token> inside = ((BracketToken)(get(tokens,start+1))).inside;
			if(inside.size()<=1 || inside.size()%4!=1) return false;
			
			ArrayList<Str> structures = new ArrayList<Str>();
			ArrayList<LocantList> locants = new ArrayList<LocantList>();			

			if(!(get(inside,0) instanceof Str)) return false;
			structures.add(((Str)get(inside, 0)));
			
			for(int i=0;i*4+4<inside.size();i++){
				if(!sep(get(inside,i*4+1),"-")) return false;
				if(!(get(inside,i*4+2) instanceof LocantList)) return false;
				if(!sep(get(inside,i*4+3),"-")) return false;
				if(!(get(inside,i*4+4) instanceof Str)) return false;
				
				LocantList l = (LocantList)get(inside,i*4+2);
				if(!hasPrime(l)) return false;
				locants.add(l);						
				structures.add(((Str)get(inside, i*4+4)));
			}
			
			Str spiro = new PolyCyclicSpiroSystem(structures, locants);
			
			int i=start+2;
			while(--i>=0){
				tokens.remove(i);
			}
			tokens.add(0,str(spiro));
			return true;			
		}
	}
	
	static class HydroRewriter extends PrettyRewriter{
		
		HydroRewriter(){
			removeDashBefore=true;
		}
		
		@Override
		boolean rewrite() {
			LocantList locants = locants();

			if(locants!=null && locants.isStereo()) return false;
			
			int mul = multiplierOrPer();
			if(mul==-1){
				mul = 1;
			}else if(mul==PER){
				if(locants!=null) return false;
				locants = SimpleLocant.Pers;
			}else{
				optional(sep(" "));
			}
			
			Hydro h = hydro();
			if(h==null) return false;
			optional(sep("-"));
			optional(sep(" "));
			
			Str parent = normalStructure();
			if(parent==null) return false;
			if(!parent.hasLocants(locants)) return false;
					
			if(nameE("ide") || parent.isSaltIde()) return false;
			
			if(locants!=null){
				if(!multiplierMatchesLocants(mul, locants)) return false;
				parent.addHydros(locants,h);
			}else{
				for(int i=0;i<mul;i++){
					parent.addHydro(h);
				}
			}
			
			int i=current-1;
			while(--i>=0){
				remove(i);
			}
			
			return true;
		}		
	}
	
	static boolean multiplierMatchesLocants(int multiplier, LocantList locants){
		if(locants == SimpleLocant.Pers){
			return true;
		}
		
		int locantCount = locants.size();
		if(multiplier==locantCount){
			return true;
		}
		
		if(locantCount==1 || multiplier==1){
			return false;
		}
		
		//error correction: close counts are accepted when allowed
		if(Math.abs(multiplier-locantCount)<=2 && Ambiguity.invalidLocantCount.allow()){
			return true;
		}
		
		return false;
	}
	
	static class IndicatedHydroRewriter extends PrettyRewriter{
		
		IndicatedHydroRewriter(){
			removeDashBefore=true;
		}
			
		@Override
		boolean rewrite() {
			Hydro h = indicatedH();
			if(h==null) return false;
			optional(sep("-"));
			Str parent = structure();
			if(parent==null || !parent.isCyclic()) return false;			
			
			parent.addHydro(h);
			
			int i=current-1;
			while(--i>=0){
				remove(i);
			}
			return true;
		}
	}		
	
	/**
	 * A single locant before a structure with a single unlocanted suffix is given to the suffix
	 */
	static class EndingWithLocantBefore extends PrettyRewriter {
	
		@Override
		boolean rewrite() {
			LocantList loc = locants();
			if(loc==null || loc.size()!=1 || (loc.getLocantListType()!=12 || loc.getLocant(0) instanceof NonStdValenceLocant)){
				return false;
			}
			
			Str s = structureNoBracket();
			
			if(s==null) return false;
			if(s.suffixCount()!=1) return false;
			
			if(s.hasDefaultLocants()) return false;
			if(s.getStereos()!=null && s.getStereos().hasEmptyLocant()) return false;
			
			if(!s.hasLocants(loc)) return false;
			Suffix suff = s.getSuffix(0);
			
			if(suff.hasLocant() || suff.getMultiplicity() != 1) return false;
			
			if(!safe()) return false;
			
			suff.setLocant(loc);
			removeExcept(s);
			return true;
		}
		
		/** only at the end of the name, or before a final oxy */
		private boolean safe(){
			if(eol()) return true;
			
			Str next = structure();
			if(next!=null && next.is("oxy") && eol()){
				current--;
				return true;
			}
			return false;
		}		
	}

	/**
	 * alkyl + amine
	 */
	static class AlkylAmine extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			if(RevolutionParser.multiplier(get(-1))!=-1) return false;
			Str alkyl = structureNoBracket();
			if(alkyl==null || !alkyl.isChain()) return false;
			Token amine = nextToken();
			if(amine==null ||  !amine.is("amine")) return false;
			
			if(((Str)amine).isModified()) return false;
			
			if(AtomLocant.N.isInLocantList(get(-1)) || AtomLocant.N.isInLocantList(get(-2))) return false;
			
			if(!hasNlocant()) return false;
			
			alkyl.addSuffix(asSuffix(amine, null, -1));
			remove(1);
			return true;
		}
		
		/**
		 * Whether any token before contains an N locant
		 */
		private boolean hasNlocant(){
			for(int i=1;;i++){
				Token t = get(-i);
				if(t==null) return false;
				if(AtomLocant.N.isInLocantList(t)) return true;
			}
		}
	}	
	
	static class EndingWithoutLocant extends PrettyRewriter {
		
		@Override
		boolean rewrite() {
			Str parent = structureNoBracket();
			if(parent==null) return false;
			
			boolean space = sep(" ");
			boolean dash = sep("-");

			int multiplier = strictMultiplier();
			Token endingTok = nextToken();
			//4,4'-diaminodiphenylmethane
			if(multiplier>=2 && endingTok instanceof BracketToken){
				BracketToken b = (BracketToken)endingTok;
				if(b.inside.size()==1){
					endingTok = b.inside.get(0);
				}
			}			 
			
			if(!isEnding(endingTok)) return false;
			
			if(!canHaveSuffix(parent, endingTok, multiplier, dash)) return false;
				
			if(multiplier==-1){
				multiplier=1;
			}
			
			if(space && !endingTok.is("amide")) return false;
			
			if(multiplier>1 && endingTok.is("yl") && multiplier()!=-1) return false;
			
			if(cannotHaveSuffix(parent) && !endingTok.is("yl")) return false;
			
			if(parent.getName().endsWith("o") && !parent.is("spiro") && !(endingTok instanceof EndingToken)) return false;
			
			if(parent.hasSuffixName("yl") && !(endingTok instanceof EndingToken) && !endingTok.is("amine")) return false;
			
			if(endingTok.is("amine") && multiplier==1 && RevolutionParser.multiplier(get(-1))!=-1){
				return false;
			}
			
			if(endingTok.is("amide") && multiplier==1 && parent.isSubstituent()){
				return false;
			}
			
			if(UtilLegacy.isName(endingTok.getName(),"ane")){
				if(multiplier>1) return false;
				if(!parent.acceptsAne()) return false;
			}
			
			int end = current;
			LocantList locants = null;
			
			//locants after the ending, only when they end the name
			if(sep("-")){
				locants = rawLocants();
				if(locants!=null && eol()){
					end = current;
				}else{
					locants = null;					
				}
			}
			
			for(int i=end;--i>0;){
				remove(i);
			}
			
			parent.addSuffix(asSuffix(endingTok, locants, multiplier));
			
			return true;
		}

		private boolean canHaveSuffix(Str parent,Token endingTok,int multiplier,boolean dash){
			if(multiplier==-1 && endingTok instanceof Str && parent.isSubstituent()){
				return false;
			}
			
			if(dash && parent.isSubstituent()) return false;
			
			return true;
		}
	}



	
	/**
	 * 3-methylbutan-2-one
	 */
	static class SubstituentWithLocant extends PrettyRewriter {

		SubstituentWithLocant(){
			removeDashBefore=true;
		}
		
		/**
		 * insert substituent with locants into the parent
		 */
		@Override
		boolean rewrite() {
			
			int multiplier = multiplier();
			if(multiplier!=-1) sep("-");
			
			LocantList locants = locants();
			if(locants==null || locants.isNotSubstituentLocant()) return false;
			if(multiplier!=-1 && locants.size()!=multiplier) return false;
			LocantList stereo = null;
			
			//6R-2,2-diphenyl
			if(stereo(get(current)) && sep(get(current+1), "-")){
				stereo = (LocantList) get(current);
				current+=2;
			}
			
			//atom locant followed by a number, like N-2
			AtomLocant mergedAtomLocantNumber = null;
			Locant l1 = simpleLocant(locants); 
			if(l1 instanceof AtomLocant){
				LocantList ll2 = simpleLocants();
				Locant l2 = simpleLocant(ll2);
				
				if(l2 instanceof SimpleLocant){
					mergedAtomLocantNumber = (AtomLocant) l1.clone();
					mergedAtomLocantNumber.setLocantIndex(l2.getSimpleValue());
					if(mergedAtomLocantNumber.getIndexPrimes()==0){
						mergedAtomLocantNumber.setIndexPrimes(l2.getPrimes());
					}else if(l2.getPrimes()!=0){
						return false;
					}
				}else if(ll2!=null){
					return false;
				}
			}

			if(multiplier==-1) multiplier = multiplier();
			if(multiplier==-1) multiplier = 1;
			else optional(sep(" "));
			
			AtomLocant atomLocant = null;
			if(sep("-")){
				atomLocant = atomLocant();
				if(atomLocant==null || !sep("-")) return false;
				
				if(locants.getLocant(0) instanceof AtomLocant) return false;
			}

			Str sub = structure();
			
			if(sub==null){
				return false;
			}
			
			boolean subInBrackets = get(current-1) instanceof BracketToken;
			
			optional(sep("-"));
			optional(sep(nbsp));
			
			if(!(pass<1 || sep(" "))) return false;
			
			Str parent = structureNoBracket();
			
			if(parent==null) return false;
			if(parent.is("oxy") || parent.is("oxo")) return false;
			
			if(cannotBeParent(parent)) return false;
			
			if(pass>=1 && parent.is("ester")) return false;
			
			if(pass==1 && parent.isEsterParent(true)) return false;
			
			int r = 0;
			
			locants = locants.expandOMP(multiplier);
			
			if(multiplier!=locants.size()){
				if(multiplier==1 && locants.size()==2 && sub.connectsTwiceToParent()){
					sub.setLocantInParent(locants);
					parent.addSubstituent(sub);
					int i=current-1;
					while(--i>=0){
						remove(i);
					}
					return true;					
				}
				
				if(multiplier==2 && locants.is(SpecialLocant.sym) && parent.hasLocant(SpecialLocant.loc2)){
					locants =  LocantList.create(SpecialLocant.loc1,SpecialLocant.loc2);
				}else if(!eol()){
					return false;
				}else if(multiplier==2 && locants.size()==1 && name(-1,"-") && get(-2) instanceof LocantList && ((LocantList)get(-2)).size()==1){
					r=-2;
					locants.addFirstLocant(((LocantList)get(-2)).getLocant(0));
				}else if(locants.size()==1 && parent.hasLocant(locants.getLocant(0))){
					for(int i=1;i<multiplier;i++){
						locants.addLocant(locants.getLocant(0));
					}
				}else if(sub.tryAddLocantsBefore(locants, true)){
					//the locants belong to the substituent
					locants=null;
				}else{
					throw new NameImportException.ParseException("Number of locants (" + locants.size() + ") does not match multiplier (" + multiplier + ") in " + tokens());
				}
			}
			
			if(mergedAtomLocantNumber!=null){
				Token next = get(current);
				if(next instanceof Str){
					if(((Str)next).hasLocants(locants)){
						return false;					
					}
				}
				
				if(!parent.hasLocantForSubstituent(mergedAtomLocantNumber) || mergedAtomLocantNumber.atomUnmatched){
					return false;
				}
				locants=LocantList.create(mergedAtomLocantNumber);
			}
			
			if(locants!=null){
				for(Locant locant : locants.getLocantsList()){
					if(!parent.hasLocantForSubstituent(locant)){
						//the locant may belong to the substituent instead
						if(!subInBrackets && sub.hasLocant(locant) && locants.size()==1){
							if(sub.is("acet") || sub.is("benzyl") || sub.is("benzoyl") || sub.is("phen") 
								|| sub.is("meth") || sub.is("benzene")){
								return false;
							}
							
							if(!sub.tryAddLocantsBefore(LocantList.simpleList(locant), true)){
								if(anyStructureHas(locant, remainingTokens())){
									return false;
								}else{
									if(!sub.tryAddLocantsBefore(LocantList.simpleList(locant), false)){
										sub.setLocantBefore(locant);
									}
								}
							}
							remove(1);
							remove(0);
							return true;
						}
						
						return false;
					}
				}
			}
			
			if(name(-1, "-") && name(-3,"-")){
				Token m2 = get(-2);
				if(RevolutionParser.multiplier(m2)!=-1){
					return false;
				}
			}
			
			if(stereo!=null) parent.addStereo(stereo);
			
			int i=current-1;
			while(--i>=r){
				remove(i);
			}
			
			if(locants==null){
				for(int j=0;j<multiplier;j++){
					if(j>0){
						sub = sub.cloneMe();
					}
					parent.addSubstituent(null, sub);
				}
			}else{
				for(Locant l : locants.getLocantsList()){
					Str s = sub.cloneMe();
					parent.addSubstituent(merge(l, atomLocant), s);
					if(locants.size()==2 && sub.is("amino") && locants.getLocant(0).getPrimes()==0 && locants.getLocant(1).getPrimes()==1){
						Locant nLocant = l.getPrimes()==0 ? AtomLocant.N : AtomLocant.N_prime;
						if(!parent.hasLocant(nLocant)){
							parent.setLocant(s.getParentMol().getAtom(0), nLocant.toString());
						}
					}
				}
			}
			return true;
		}

		private Locant merge(Locant l, AtomLocant atomLocant){
			if(atomLocant==null) return l;
			AtomLocant res = AtomLocant.create(l.getValue(), atomLocant.getPrimes(), atomLocant.getAtno());
			return res;
		}
	}

	/**
	 * Locant and substituent inside brackets before the parent
	 */
	static class SubLocantInsideBrackets extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			BracketToken b = bracket();
			if(b==null || b.inside.size()!=3) return false;
			Str parent = structure();
			if(parent==null) return false;
			Token t0 = b.inside.get(0);
			Token t1 = b.inside.get(1);
			Token t2 = b.inside.get(2);
			
			if( !(t0 instanceof LocantList) || !t1.is("-") || !(t2 instanceof Str)){
				return false;
			}
			
			LocantList locants = (LocantList) t0;
			if(locants.size()!=1) return false;
			if(!parent.hasLocants(locants)) return false;
			
			Str substituent = (Str) t2;
			parent.addSubstituent(locants.getLocant(0), substituent);
			remove(0);
			return true;
		}
	}
	
	/**
	 * Substituent without locants
	 */
	static class SubstituentWithoutLocant extends PrettyRewriter{
		/**
		 * insert substituent into the parent
		 */
		@Override
		boolean rewrite() {
			int start=0;
			boolean per = false;
			
			int multiplier = multiplier();
			if(multiplier==-1){		
				multiplier=1;
				if(name("per")){
					per = true;
					start = 1;
				}
			}else{
				//the locants before belong to this multiplier
				if(sep(get(-1), "-") && get(-2) instanceof LocantList){
					LocantList locantsBefore = (LocantList)get(-2);
					if(locantsBefore.size()==multiplier && !locantsBefore.isStereo()){
						return false;
					}
				}
				start = 1;
			}
			
			Str sub = structureMaybeInBrackets(get(start));
			if(sub==null && multiplier==1 && get(start) instanceof BracketToken){
				//multiplier and substituent inside brackets
				BracketToken bracket = (BracketToken)get(start);
				if(bracket.inside.size()!=2) return false;
				multiplier = RevolutionParser.multiplier(bracket.inside.get(0));
				if(multiplier==-1){
					return false;
				}
				sub = structureMaybeInBrackets(bracket.inside.get(1));
			}
			if(sub==null) return false;

			
			if(name(start+1,"-")){
				if( 
				    (get(start+2) instanceof AminoAcidStr) ||
				    (acceptsSingleSubstituent(get(start+3)) && eol(start+4))
				  ){
					start+=1;
				}
			}
			
			if(!(get(start+1) instanceof Str)) return false;
			Str parent = (Str) get(start+1);

			boolean hasMoreTokens = (start+1)<length()-1;
			
			if(!(!cannotBeParent(parent) &&
					(multiplier + parent.substituentCount() <= 1 || !acceptsSingleSubstituent(parent)) ||
				!hasMoreTokens && pass!=0 && !parent.isSeparateFragment())
				){
				return false;
			}
			
			if(pass==0 && sub.isChain() && parent.isChain() && hasMoreTokens) return false;
			
			if(!sub.isSubstituent() && isEnding(parent) && multiplier==1 && pass==0){
				return false;
			}
			
			if(get(start) instanceof BracketToken && get(start-1) instanceof Str &&
					structureMaybeInBrackets(get(start+2)) != null
			){
				return false;
			}
			
			
			if(pass==0 && parent.needsLocant()){
				return false;
			}
			
			if(multiplier > 1 && (parent.is("oxy") || parent.is("oxo")) && parent.substituents==null) return false;
			
			//sel[amino]imino      Se(NH2)(=NH)
			if(sub.is("amino") && parent.is("imino") && hasMoreTokens) return false;
			
			if(sub.is("sulfone")) return false;

			if(sub.getName().endsWith("ano!")){
				return false;
			}
			
			if(sub.is("oximeXXX")){
				return false;
			}
			
			if(
				(sub instanceof HydrazoneStr && multiplier == 1) ||
				parent.is("oxime")
			){
				//the parent becomes a substituent of the sub
				parent.setSpaceSeparated(true);
				sub.addSubstituent(null, parent);
				remove(start+1);
				start-=1;
			}else if(sub.is("oxime")){
				sub.multiplicity = multiplier;
				parent.addSubstituent(null, sub);
			}else{
				if(per){
					parent.addSubstituent(SimpleLocant.Per, sub);
				}else{
					for(int i=0;i<multiplier;i++){
						if(multiplier>1){
							sub = sub.cloneMe();
						}
						sub.setMultiple(multiplier);
						parent.addSubstituent(null, sub);
					}					
				}
			}
			
			for(int i=start;i >=0;i--) remove(i);
			return true;
		}
		
		private boolean acceptsSingleSubstituent(Token token){
			if(token==null) return false;
			if(token.is("oxy")) return true;
			return false;
		}
	}
	
	/**
	 * 1-butanol written as butan-1-ol
	 */
	static class EndingWithLocant extends PrettyRewriter {
		
		@Override
		boolean rewrite() {
			Str base = structureNoBracket();
			if(base==null) return false;

			if(cannotHaveSuffix(base)) return false;
						
			optional(sep("-"));
			
			LocantList locants = locantsFlex();
			if(locants==null) return false;
			
			Token ending = nextToken();
			
			if(isEnding(ending)){
				base.addSuffix(asSuffix(ending,locants,1));
				
				int i=current;
				while(--i>0){
					remove(i);
				}
				return true;
			}
			
			if(ending!=null) current--;
			
			int multiplier = multiplier();
			if(multiplier!=-1){
				ending = nextToken();
				
				if(!isEnding(ending)) return false;
				if(name("yl") && multiplier()!=-1) return false;
				
				locants=locants.expandOMP(multiplier);
				if(multiplier!=locants.size()) throw new NameImportException.ParseException("Number of locants (" + locants.size() + ") does not match multiplier (" + multiplier + ") in " + tokens());
				base.addSuffix(asSuffix(ending,locants,multiplier));
				
				removeAfterFirst(ending);
				
				return true;
			}
			
			return false;
		}
	}	
	
	/**
	 * structure-locant-stereo: the stereo descriptor gets the locant
	 */
	static class StereoAtRadical extends PrettyRewriter{
	
		@Override
		boolean rewrite() {
			Str parent = structure();
			if(parent==null || !sep("-")) return false;
			LocantList locants = locants();
			if(locants==null || 
					locants.size()!=1 ||
					!(locants.getLocant(0) instanceof SimpleLocant)
			) return false;
			SimpleLocant locant = (SimpleLocant) locants.getLocant(0);
			
			LocantList stereo = locants();
			if(stereo==null || stereo.size()!=1 || !stereo.isStereo()) return false;
			StereoNumber sn = (StereoNumber) stereo.getLocant(0);
			if(sn.isEmpty()){
				sn.setLocant(locant);				
			}
			
			parent.addStereo(stereo);
			
			remove(current-1);
			remove(current-2);
			
			return true;
		}
		
	}
	
	/**
	 * Collects stereo locants left over, to add them to the result at the end
	 */
	class LostStereo extends PrettyRewriter{
		
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			if(locants!=null && locants.isStereo()){
				if(lostStereo==null){
					lostStereo=locants;
				}else{
					lostStereo.tryAddLocant(locants);
				}
				removeAllAndGetName();
				return true;
			}
			return false;
		}
	}
	
	public void printStats(){
		for(Rewriter w : rewriters){
			System.out.println(w.getName()+"\t"+Rewriter.applications + " apps");
		}
	}
	
	static LocantList locantList(Token t){
		if(t instanceof LocantList) return (LocantList) t;
		if(t instanceof BracketToken){
			BracketToken b = (BracketToken)t;
			if(b.getInsideLength()!=1) return null;
			return locantList((Token) b.getInside().get(0));
		}
		return null;
	}
	
	public static boolean cannotBeParent(Token t){
		
		if(t.cannotBeParent())return true;

		String name = t.getName();
		
		if(name.equals("epi")) return true;		
		if(name.equals("hydroxy")) return true;
		if(name.equals("oxo")) return true;
		if(name.equals("oxa")) return true;
		if(name.equals("thioxo")) return true;
		if(name.equals("chloro")) return true;
		if(name.equals("iodo")) return true;
		if(name.equals("bromo")) return true;
		if(name.equals("fluoro")) return true;
		if(name.equals("lithio")) return true;
		if(name.equals("imido")) return true;
		if(name.equals("nitro")) return true;
		if(name.equals("nitroso")) return true;
		if(name.equals("nitros")) return true;
		if(name.equals("cyano")) return true;
		if(name.startsWith(".")) return true;//placeholder
		if(name.equals("diazo")) return true;
		if(name.equals("hydrido")) return true;
		
		return false;
	}
	
	static boolean cannotBeSubstituent(Token t){
		if(t.is("amide")) return true;
		return false;
	}
	
	static boolean cannotHaveSuffix(Token t) {			
		if(cannotBeParent(t)) return true;
		if(t.is("spiro")) return false;
		
		String name = t.getName();
		if(name.endsWith("oxy")) return true;
		
		if(t.is("oxo")) return true;
		if(t.is("thio")) return true;
		if(t.is("amino")) return true;
		if(t.is("imino")) return true;
		if(t.is("mercapto")) return true;
		
		return false;
	}
	
	static Token get(List<Token> tokens, int i){
		if(i<tokens.size()) return tokens.get(i);
		return null;		
	}
	
	static boolean shouldReplaceSuffix(String suffix, String defaultSuffix){
		if(suffix.equals(defaultSuffix)) return true;
		if(suffix.startsWith("yl") && defaultSuffix.startsWith("yl")) return true;
		return false;
	}

	static Suffix suffix(EndingToken ending, LocantList locants, int multiplier) {
		return Suffix.create(ending,locants,multiplier);
	}

	static boolean sep(Token t, String s){
		if(!(t instanceof Separator)) return false;
		String name = ((Separator)t).getName();
		return name.equals(s);
	}
	
	static boolean val(List<Token> l,int rank, String val){
		Token t = get(l, rank);
		if(t==null) return false;
		return t.isVal(val);					
	}
	
	static boolean name(List<Token> tokens, int i, String s){
		return name(get(tokens, i), s);
	}	

	static boolean name(List<Token> tokens, int i, String s, boolean strict){
		if(!strict) return name(tokens, i, s);
		Token t = get(tokens, i);
		return t!=null && s.equals(t.getName());
	}
	
	static boolean name(Token t,String s){
		if(t==null) return false;
		return UtilLegacy.isName(t.getName(),s);
	}
	
	static boolean tok(Token t,String s){
		if(t==null) return false;
		return  t.getName().equals(s);
	}
	
	static boolean hetero(List<Token> tokens, int i){
		return hetero(get(tokens, i));
	}
	
	static boolean hetero(Token t){
		if(!(t instanceof Str)) return false;
		if(t.is("ox")) return true;
		if(t.is("oxy")) return false;
		if(t.is("meth")) return false;
		return ((Str)t).isMonoAtomic() && !((Str)t).isModified();
	}
	
	static Locant simpleLocant(Token t){
		if(!(t instanceof LocantList)) return null;
		LocantList ll = (LocantList) t;
		if(ll.size()!=1) return null;
		Locant l = ll.getLocant(0);
		if(!(l instanceof SimpleLocant) && !(l instanceof AtomLocant) && l!= SpecialLocant.n)  return null;
		return l;
	}
	
	static boolean simpleLocants(Token t){
		if(!(t instanceof LocantList)) return false;
		LocantList l = (LocantList) t;
		if(l.getLocantListType()!=12){
			return false;
		}
		return true;
	}
	
	static boolean isNLocantList(Token t){
		if(!(t instanceof LocantList))return false;
		
		LocantList locants = (LocantList) t;
		for(Locant l : locants.getLocantsList()){
			if(!l.toString().startsWith("N")) return false;
		}
		return true;		
	}

	static boolean hasPrime(LocantList locants) {
		for(Locant l : locants.getLocantsList()){
			if(l.getParent()!=0) return true;					
		}
		return false;
	}
	
	static boolean hasOne(LocantList locants){
		for(Locant l : locants.getLocantsList()){
			if(l.isOne()) return true;
			if(l.isOrthoMetaPara()) return true;
			if(l == SpecialLocant.sym || l == SpecialLocant.asym || l == SpecialLocant.vicinal) return true;			
		}
		return false;
	}

	static int multiplier(Token t){
		if(!(t instanceof beldetia.naming.n2s.lex.data.Number)) return -1;
		beldetia.naming.n2s.lex.data.Number n = (beldetia.naming.n2s.lex.data.Number)t;
		beldetia.naming.n2s.lex.data.Number.Type type = n.getNumberType();
		if(type!=beldetia.naming.n2s.lex.data.Number.Type.MULTIPLIER && type!=beldetia.naming.n2s.lex.data.Number.Type.BOTH) return -1;
		return n.getData();
	}
	
	static int anyMultiplier(Token t){
		if(!(t instanceof beldetia.naming.n2s.lex.data.Number)) return -1;
		beldetia.naming.n2s.lex.data.Number n = (beldetia.naming.n2s.lex.data.Number)t;
		return n.getData();
	}	

	static int latinMultiplier(Token t) {
		if(!(t instanceof beldetia.naming.n2s.lex.data.Number)) return -1;
		beldetia.naming.n2s.lex.data.Number n = (beldetia.naming.n2s.lex.data.Number)t;
		beldetia.naming.n2s.lex.data.Number.Type type = n.getNumberType();
		if(type!=beldetia.naming.n2s.lex.data.Number.Type.LATIN) return -1;
		return n.getData();
	}
	
	static int cycloMultiplier(Token t){
		if(!(t instanceof beldetia.naming.n2s.lex.data.Number)) return -1;
		if(t.is("bi")) return 2;
		
		beldetia.naming.n2s.lex.data.Number n = (beldetia.naming.n2s.lex.data.Number)t;
		beldetia.naming.n2s.lex.data.Number.Type type = n.getNumberType();
		
		if(type!=beldetia.naming.n2s.lex.data.Number.Type.MULTIPLIER && type!=beldetia.naming.n2s.lex.data.Number.Type.BOTH) return -1;
		return n.getData();		
	}
	
	static int chainLength(Token t){
		if(!(t instanceof beldetia.naming.n2s.lex.data.Number)) return -1;
		beldetia.naming.n2s.lex.data.Number n = (beldetia.naming.n2s.lex.data.Number)t;
		beldetia.naming.n2s.lex.data.Number.Type type = n.getNumberType();
		if(type!=beldetia.naming.n2s.lex.data.Number.Type.CARBONCHAIN && type!=beldetia.naming.n2s.lex.data.Number.Type.BOTH) return -1;
		return n.getData();			
	}

	static Str structureMaybeInBrackets(Token t){
		if(t==null) return null;
		return t.getStructureMaybeInBrackets();
	}
	
	/**
	 * Whether a dash after this token can be removed
	 */
	static boolean beforeDash(Token t){
		return t instanceof Str || t instanceof BracketToken || t instanceof EndingToken;
	}
	
	public static boolean isEnding(Token t){
		if(t instanceof EndingToken) return true;
		if(t==null) return false;
		String name = t.getName();
		
		if(name.equals("amide") || name.equals("hydrazide")){
			return true;
		}
		if(t instanceof Str){
			Str st = (Str) t;
			if(st.suffixes!=null || st.substituents!=null){
				return false;
			}
		}
		if(t.is("amine")) return true;
		if(name.equals("sulfinamide")) return true;
		if(name.equals("sulfonamide")) return true;
		if(name.equals("carboxamide")) return true;
		if(name.equals("carboxymide")) return true;
		if(name.equals("acetamide")) return true;
		if(name.equals("carbohydrazide")) return true;
		if(name.equals("nitrile")) return true;
		if(name.equals("carbonyl")) return true;
		if(name.equals("isocyanate")) return true;
		if(name.equals("carboximidoyl")) return true;
		if(name.equals("sulfonyl")) return true;
		if(name.equals("sulfinyl")) return true;
		if(name.equals("formic acid")) return true;
		return false;
	}

	static Suffix asSuffix(Token t,LocantList locants,int multiplier){
		if(t.is("amide")) return new AmideSuffix((Str)t, locants, multiplier);
		if(t.is("hydrazide")) return new HydrazideSuffix((Str)t, locants, multiplier);
		EndingToken e = asEndingX(t);
		return suffix(e,locants,multiplier);
	}
	
	static EndingToken asEndingX(Token t){
		if(t instanceof EndingToken) return (EndingToken)t;
		if(t instanceof Str){
			Str st = (Str)t;
			return new EndingToken(st.getName(), st.getValue());
		}
		return null;
	}
	
	static String removeAndGetName(List<Token> tokens, int from, int to){
		String name = "";
		for(int i=to;i>=0;i--){
			name= tokens.remove(i).getName()+name;
		}
		return name;
	}
	
	static boolean anyStructureHas(LocantList locants, List<Token> tokens){
		tokenLoop:
		for(Token t : tokens){
			for(Locant l : locants.getLocantsList()){
				if(!t.hasLocant(l)) continue tokenLoop;
			}
			return true;
		}		
		return false;
	}
	
	static boolean anyStructureHas(Locant locant, List<Token> tokens){
		for(Token t : tokens){
			if(tok(t, " ")) break;
			if((t instanceof Str) && ((Str)t).hasLocant(locant)) return true;
		}		
		return false;
	}
	
	private static Str str(Str x) {return x;}
}
